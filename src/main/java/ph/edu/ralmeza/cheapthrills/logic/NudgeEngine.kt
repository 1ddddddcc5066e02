/*
 * Grades a prospective purchase by adding its price to this week's spending and combining the
 * budget level, series count and monthly count into one tier. The streak helpers return profile
 * copies, with the day stamped at local midnight.
 */
package ph.edu.ralmeza.cheapthrills.logic

import ph.edu.ralmeza.cheapthrills.data.BudgetLevel
import ph.edu.ralmeza.cheapthrills.data.UserProfileEntity
import ph.edu.ralmeza.cheapthrills.data.calculateBudgetLevel

fun evaluateNudge(
    spentThisWeek: Double,
    weeklyBudget: Double,
    price: Double,
    hasSeries: Boolean,
    previousSeriesBuys: Int,
    boughtThisMonth: Int,
    monthlyLimit: Int
): NudgeResult {
    val after = spentThisWeek + price
    val level = calculateBudgetLevel(after, weeklyBudget)
    val overBudget = after > weeklyBudget
    // 0 means no series; otherwise 1-based, so two earlier buys make this the third (STRONG).
    val seriesNumber = if (hasSeries) previousSeriesBuys + 1 else 0

    val seriesTier = when {
        seriesNumber >= 3 -> NudgeTier.STRONG
        seriesNumber == 2 -> NudgeTier.SOFT
        else -> NudgeTier.NONE
    }
    val budgetTier = when (level) {
        BudgetLevel.WARNING -> NudgeTier.SOFT
        BudgetLevel.CRITICAL -> NudgeTier.STRONG
        else -> NudgeTier.NONE
    }
    val monthMark = boughtThisMonth + 1
    // With 2 bought and a limit of 3, this buy is number 3 and counts as reached.
    val monthlyReached = monthMark >= monthlyLimit
    // Spent 800 plus 300 on a 1000 budget gives 110.
    val percent = if (weeklyBudget <= 0.0) 100 else Math.round((after / weeklyBudget) * 100).toInt()

    // maxOf picks whichever enum constant is declared later.
    var tier = maxOf(seriesTier, budgetTier)
    if (tier != NudgeTier.NONE && level == BudgetLevel.CRITICAL) tier = NudgeTier.CRITICAL
    // The monthly limit only lifts an otherwise quiet result to SOFT.
    if (tier == NudgeTier.NONE && monthlyReached) tier = NudgeTier.SOFT

    return NudgeResult(
        tier = tier,
        levelAfterPurchase = level,
        seriesPurchaseNumber = seriesNumber,
        overBudget = overBudget,
        monthlyLimitReached = monthlyReached,
        percentAfter = percent,
        purchaseNumberThisMonth = monthMark
    )
}

fun advanceStreak(p: UserProfileEntity, now: Long): UserProfileEntity {
    // The first call only stamps today and adds no days.
    if (p.lastStreakDate == 0L) return p.copy(lastStreakDate = startOfDay(now))
    val gap = daysBetween(p.lastStreakDate, now)
    return when {
        // A same-day or backward gap leaves the profile unchanged; a gap of 3 adds 3 days.
        gap <= 0 -> p
        else -> p.copy(
            impulseFreeStreakDays = p.impulseFreeStreakDays + gap,
            lastStreakDate = startOfDay(now)
        )
    }
}

fun breakStreak(p: UserProfileEntity, now: Long): UserProfileEntity =
    p.copy(impulseFreeStreakDays = 0, lastStreakDate = startOfDay(now))
