/*
 * One period's summary: start millis, bought total and count, non-bought count as plannedCount,
 * and trigger percentages.
 */
package ph.edu.ralmeza.cheapthrills.logic

import ph.edu.ralmeza.cheapthrills.data.TriggerCategory

data class PeriodRecap(
    val periodStart: Long,
    val spent: Double,
    val boughtCount: Int,
    val plannedCount: Int,
    val triggerShare: List<Pair<TriggerCategory, Int>>,
)
