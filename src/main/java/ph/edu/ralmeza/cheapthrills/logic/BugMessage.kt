package ph.edu.ralmeza.cheapthrills.logic

/**
 * One Bug moment: its expression plus the message blocks. footer is the optional
 * small line under the card (e.g. "This brings you to NN% of this week's budget.").
 */
data class BugMessage(
    val mood: BugMood,
    val title: String,
    val body: String,
    val footer: String? = null
)
