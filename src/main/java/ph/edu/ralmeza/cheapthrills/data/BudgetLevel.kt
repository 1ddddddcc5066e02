/*
 * Five spending levels, each with a display label and a short description. calculateBudgetLevel
 * picks one from the ratio of spent to budget.
 */
package ph.edu.ralmeza.cheapthrills.data

enum class BudgetLevel(val label: String, val description: String) {
    SAFE("Level 1 - Safe", "You're well within budget."),
    NEUTRAL("Level 2 - Neutral", "A little over a third of your budget is gone."),
    WARY("Level 3 - Wary", "You're over halfway through your budget."),
    WARNING("Level 4 - Warning", "Budget's getting tight."),
    CRITICAL("Level 5 - Critical", "You're over budget."),
}
