package ph.edu.ralmeza.cheapthrills.reminders

/** How Bug feels about the days since the last purchase or check-in, mildest first. */
enum class ReminderMood { GENTLE, WAITING, GRUMPY, SAD }

/**
 * Null under one idle day. From one day on it escalates every two days: 1–2 GENTLE, 3–4 WAITING,
 * 5–6 GRUMPY, 7 and more SAD.
 */
fun reminderMoodFor(days: Int): ReminderMood? = when {
    days < 1 -> null
    days <= 2 -> ReminderMood.GENTLE
    days <= 4 -> ReminderMood.WAITING
    days <= 6 -> ReminderMood.GRUMPY
    else -> ReminderMood.SAD
}
