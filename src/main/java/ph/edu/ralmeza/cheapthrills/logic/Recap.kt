/*
 * Summarizes purchases into PeriodRecap values: buildMonthRecaps gives one recap per month bucket,
 * newest first, and buildYearRecap gives one recap from January 1 onward; recapOf computes the
 * totals for both.
 */
package ph.edu.ralmeza.cheapthrills.logic

import java.util.Calendar
import kotlin.math.roundToInt
import ph.edu.ralmeza.cheapthrills.data.PurchaseEntity
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome

private fun recapOf(start: Long, list: List<PurchaseEntity>): PeriodRecap {
    val bought = list.filter { it.outcome == PurchaseOutcome.BOUGHT }
    // Shares are rounded separately, so they may not total 100: three triggers with one purchase
    // each give 33 apiece. An empty list gives no shares and no division.
    val byTrigger = list.groupingBy { it.triggerCategory }.eachCount()
        .map { (tc, n) -> tc to (n * 100.0 / list.size).roundToInt() }
        .sortedByDescending { it.second }
    return PeriodRecap(start, bought.sumOf { it.price }, bought.size, list.size - bought.size, byTrigger)
}

fun buildMonthRecaps(purchases: List<PurchaseEntity>, now: Long, months: Int = 12): List<PeriodRecap> {
    // With months = 12 and now in June, the cutoff is the previous July's month start; months with
    // no purchases get no recap.
    val cal = Calendar.getInstance().apply { timeInMillis = startOfMonth(now); add(Calendar.MONTH, -(months - 1)) }
    val cutoff = cal.timeInMillis
    return purchases.filter { it.timestamp >= cutoff }
        .groupBy { startOfMonth(it.timestamp) }
        .map { (s, l) -> recapOf(s, l) }
        .sortedByDescending { it.periodStart }
}

fun buildYearRecap(purchases: List<PurchaseEntity>, now: Long): PeriodRecap {
    val cutoff = Calendar.getInstance().apply {
        timeInMillis = startOfDay(now); set(Calendar.DAY_OF_YEAR, 1)
    }.timeInMillis
    return recapOf(cutoff, purchases.filter { it.timestamp >= cutoff })
}
