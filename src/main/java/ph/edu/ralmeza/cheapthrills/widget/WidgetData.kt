package ph.edu.ralmeza.cheapthrills.widget

import ph.edu.ralmeza.cheapthrills.logic.BugMood

// the data the widgets paint from. a plain immutable snapshot.
internal data class WidgetData(
    val ready: Boolean,
    val mood: BugMood,
    val streakDays: Int = 0,
    val levelLabel: String = "",
    val remaining: Double = 0.0,
    val weeklyBudget: Double = 0.0,
    val daysSinceContact: Int = 0
)
