/*
 * Converts epoch-millisecond instants to local-midnight boundaries for the day, a Monday-based
 * week and the month, and counts calendar days between two instants. The week and month helpers
 * start from startOfDay, so every boundary they return falls at midnight in the default time zone.
 */
package ph.edu.ralmeza.cheapthrills.logic

import java.util.Calendar

private const val DAY_MS = 86_400_000L

fun startOfDay(millis: Long): Long {
    val c = Calendar.getInstance().apply { timeInMillis = millis }
    c.set(Calendar.HOUR_OF_DAY, 0)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MILLISECOND, 0)
    return c.timeInMillis
}

fun startOfWeek(millis: Long): Long {
    val c = Calendar.getInstance().apply {
        firstDayOfWeek = Calendar.MONDAY
        timeInMillis = startOfDay(millis)
    }
    // Because the week starts on Monday, a Sunday resolves back six days to the preceding Monday
    // instead of forward to the next one.
    c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
    return c.timeInMillis
}

fun startOfMonth(millis: Long): Long {
    val c = Calendar.getInstance().apply { timeInMillis = startOfDay(millis) }
    c.set(Calendar.DAY_OF_MONTH, 1)
    return c.timeInMillis
}

fun daysBetween(from: Long, to: Long): Int {
    val a = startOfDay(from)
    val b = startOfDay(to)
    // Rounds, so a 23- or 25-hour daylight-saving day still counts as one. It is negative when
    // to is before from.
    return Math.round((b - a).toDouble() / DAY_MS).toInt()
}
