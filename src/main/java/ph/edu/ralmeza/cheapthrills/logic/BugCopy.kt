package ph.edu.ralmeza.cheapthrills.logic

import ph.edu.ralmeza.cheapthrills.data.BudgetLevel
import ph.edu.ralmeza.cheapthrills.data.ConsumerPersona

// Bug's copy for each moment. Pure text keyed off NudgeResult/level; surfaces render it.

/** Button label on the bought popup. */
const val BOUGHT_POPUP_BUTTON = "Sorry..."

/** "This brings you to NN% of this week's budget." — the shared tail for popup lines. */
private fun percentLine(n: NudgeResult): String =
    "This brings you to ${n.percentAfter}% of this week’s budget."

/** Dashboard title line for the persona. */
fun ConsumerPersona.dashboardTitle(): String = when (this) {
    ConsumerPersona.CHILL_GUY -> "Just A Chill Guy"
    ConsumerPersona.SOMETIMES -> "It be like that sometimes.."
    ConsumerPersona.KINDA_COOKED -> "Oh, we’re kinda cooked!"
    ConsumerPersona.LOST_IN_SAUCE -> "Lost in the Sauce.."
}

/** Dashboard budget-level line; going over budget wins over the level. */
fun levelLine(level: BudgetLevel, overBudget: Boolean = false): String = when {
    overBudget -> "You’re going out of budget!"
    level == BudgetLevel.SAFE -> "One can’t possibly hurt!"
    level == BudgetLevel.NEUTRAL -> "Well, if you say so!"
    level == BudgetLevel.WARY -> "Let us decide carefully!"
    // BudgetLevel has five values, so the else line only ever covers CRITICAL.
    level == BudgetLevel.WARNING -> "But.. this is most of your budget…"
    else -> "Agh! We won’t have savings anymore!"
}

/**
 * Popup shown while typing the price. Priority order:
 *   1. same series, 2nd-or-later buy, and going out of budget
 *   2. same series, 3rd-or-later buy
 *   3. same series, 2nd buy
 *   4. monthly-limit reached
 *   5. going out of budget (over the weekly budget)
 *   6. critical budget
 *   7. warning budget
 *   8. wary budget
 *   9. safe / neutral — no popup
 * Returns null when no popup should show.
 */
fun typingWarning(n: NudgeResult): BugMessage? = when {
    // Must stay above the series-only branches, or a second series buy that goes over budget would
    // get the milder series copy instead.
    n.seriesPurchaseNumber >= 2 && n.overBudget -> BugMessage(
        BugMood.GRUMPY,
        title = "Don’t even think about it!",
        body = "This is from the same blind box series and you’re going out of budget!",
        footer = percentLine(n)
    )
    // A third-or-later series buy outranks the monthly limit and plain over-budget. If it is also
    // over budget, the first branch takes it.
    n.seriesPurchaseNumber >= 3 -> BugMessage(
        BugMood.PLEADING,
        title = "Isn’t this a bit much?",
        body = "This will be your third (or more) purchase from this blind box series.",
        footer = percentLine(n)
    )
    n.seriesPurchaseNumber == 2 -> BugMessage(
        BugMood.RELUCTANT,
        title = "Are you sure?",
        body = "Like reaaally sure? This will be your second purchase from this blind box series.",
        footer = percentLine(n)
    )
    // The monthly limit outranks over-budget and every level line. It still carries the percent
    // footer.
    n.monthlyLimitReached -> BugMessage(
        BugMood.GRUMPY,
        title = "You’ve reached your limit!",
        body = "Yoohoo!! Isn’t this your third purchase this month?",
        footer = percentLine(n)
    )
    n.overBudget -> BugMessage(
        BugMood.PANICKED,
        title = "You’re going out of budget!",
        body = "This is more than what’s left of this week’s budget.",
        footer = percentLine(n)
    )
    // Body is left empty. The card relies on title and footer alone.
    n.levelAfterPurchase == BudgetLevel.CRITICAL -> BugMessage(
        BugMood.PANICKED,
        title = "Agh! We won’t have savings anymore!",
        body = "",
        footer = percentLine(n)
    )
    n.levelAfterPurchase == BudgetLevel.WARNING -> BugMessage(
        BugMood.SAD,
        title = "But.. this is most of your budget…",
        body = "",
        footer = percentLine(n)
    )
    n.levelAfterPurchase == BudgetLevel.WARY -> BugMessage(
        BugMood.TIRED,
        title = "Let us decide carefully!",
        body = "",
        footer = percentLine(n)
    )
    else -> null
}

/**
 * Popup shown when the user taps bought.
 * Priority: second-buy-and-over > monthly limit > critical > warning > none.
 */
fun boughtPopup(n: NudgeResult): BugMessage? = when {
    // This popup has no series-only branches. A second or third series buy within budget falls
    // through to the monthly and level checks.
    n.seriesPurchaseNumber >= 2 && n.overBudget -> BugMessage(
        BugMood.GRUMPY,
        title = "Don’t even think about it!",
        body = "This is from the same blind box series and you’re going out of budget!"
    )
    // The two grumpy popups have no percent line. The level popups below put it in body, since
    // this popup sets no footer.
    n.monthlyLimitReached -> BugMessage(
        BugMood.GRUMPY,
        title = "You’ve reached your limit!",
        body = "Yoohoo!! Isn’t this your third purchase this month?"
    )
    n.levelAfterPurchase == BudgetLevel.CRITICAL -> BugMessage(
        BugMood.PANICKED,
        title = "Agh! We won’t have savings anymore!",
        body = percentLine(n)
    )
    n.levelAfterPurchase == BudgetLevel.WARNING -> BugMessage(
        BugMood.SAD,
        title = "But.. this is most of your budget…",
        body = percentLine(n)
    )
    else -> null
}

/** Bug's line from the budget level after the purchase (safe / neutral / wary only). */
fun levelWhisper(n: NudgeResult): BugMessage? = when (n.levelAfterPurchase) {
    // Returns null for WARNING and CRITICAL, the levels that boughtPopup covers.
    BudgetLevel.SAFE -> BugMessage(BugMood.HAPPY, "One can’t possibly hurt!", percentLine(n))
    BudgetLevel.NEUTRAL -> BugMessage(BugMood.CALM, "Well, if you say so!", percentLine(n))
    BudgetLevel.WARY -> BugMessage(BugMood.TIRED, "Let us decide carefully!", percentLine(n))
    else -> null
}

/** Bug's reaction to whether the user got what they wanted. */
fun answerWhisper(gotWhatWanted: Boolean): BugMessage =
    if (gotWhatWanted) BugMessage(
        BugMood.HAPPY,
        title = "It happens!",
        body = "Yay! At least it was worth the shot!"
    )
    else BugMessage(
        BugMood.WORRIED,
        title = "It happens!",
        body = "Aw, dang it! Well, that’s enough for now!"
    )

/** Bug's line for pausing on a purchase. */
fun planToWhisper(): BugMessage =
    // title picked at random between two lines; body stays fixed.
    BugMessage(
        BugMood.CELEBRATING, if (Math.random() < 0.5) "Nice one!" else "Get that Bag!!",
        "Bug’s proud of you for pausing on this one."
    )

/** Bug's line when a streak ends. */
fun streakEndedWhisper(): BugMessage = BugMessage(
    BugMood.SAD,
    "Streak Ended!",
    "It’s so over.. Kidding! Bug won’t give up!"
)

/** Bug's line when a streak is revived. */
fun streakRevivedWhisper(): BugMessage =
    BugMessage(BugMood.CELEBRATING, "Streak Revived!", "We are soooo back!!!")
