package ph.edu.ralmeza.cheapthrills.logic

import ph.edu.ralmeza.cheapthrills.data.BudgetLevel

/**
 * seriesPurchaseNumber is 0 when there is no series. evaluateNudge always sets the defaulted
 * fields.
 */
data class NudgeResult(
    val tier: NudgeTier,
    val levelAfterPurchase: BudgetLevel,
    val seriesPurchaseNumber: Int,
    val overBudget: Boolean,
    val monthlyLimitReached: Boolean,
    /** Spend after the purchase as a percent of the weekly budget (100 at zero budget). */
    val percentAfter: Int = 0,
    /** 1-based purchase number of this buy within the month. */
    val purchaseNumberThisMonth: Int = 0
)
