package ph.edu.ralmeza.cheapthrills.logic

import ph.edu.ralmeza.cheapthrills.data.BudgetLevel
import ph.edu.ralmeza.cheapthrills.reminders.ReminderMood

/** Streak length at which a safe or neutral week shows Bug celebrating on the dashboard. */
const val CELEBRATION_STREAK_DAYS = 7

/** Base expression from the weekly budget level. */
fun moodForBudget(level: BudgetLevel): BugMood = when (level) {
    BudgetLevel.SAFE -> BugMood.HAPPY
    BudgetLevel.NEUTRAL -> BugMood.CALM
    BudgetLevel.WARY -> BugMood.TIRED
    BudgetLevel.WARNING -> BugMood.WORRIED
    BudgetLevel.CRITICAL -> BugMood.PANICKED
}

/**
 * The streak only overrides SAFE and NEUTRAL. At 7 days with WARNING the result is still WORRIED,
 * not CELEBRATING.
 */
fun dashboardMood(level: BudgetLevel, streakDays: Int): BugMood =
    if (streakDays >= CELEBRATION_STREAK_DAYS &&
        (level == BudgetLevel.SAFE || level == BudgetLevel.NEUTRAL)
    ) BugMood.CELEBRATING else moodForBudget(level)

/** Typing-phase expression: PANICKED on a critical tier, then escalates with the series
 *  count — RELUCTANT at the 2nd buy, PLEADING at 3rd+ — else follows the budget level. */
fun moodForNudge(n: NudgeResult): BugMood = when {
    // The CRITICAL tier comes first, so a third series buy at that tier shows PANICKED, not
    // PLEADING.
    n.tier == NudgeTier.CRITICAL -> BugMood.PANICKED
    n.seriesPurchaseNumber >= 3 -> BugMood.PLEADING
    n.seriesPurchaseNumber == 2 -> BugMood.RELUCTANT
    else -> moodForBudget(n.levelAfterPurchase)
}

/** Bug's expression for a reminder mood. */
fun moodForReminder(m: ReminderMood): BugMood = when (m) {
    ReminderMood.GENTLE -> BugMood.CALM
    ReminderMood.WAITING -> BugMood.TIRED
    ReminderMood.GRUMPY -> BugMood.GRUMPY
    ReminderMood.SAD -> BugMood.SAD
}
