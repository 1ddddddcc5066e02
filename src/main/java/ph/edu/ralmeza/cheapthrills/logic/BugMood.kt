package ph.edu.ralmeza.cheapthrills.logic

/**
 * Bug's expressions. artName names the drawable for the mood; emoji and label describe it.
 */
enum class BugMood(val artName: String, val emoji: String, val label: String) {
    /**
     * label is free text and need not match the entry name: PANICKED uses "panicking".
     */
    CELEBRATING("bug_celebrating", "🥳", "celebrating"),
    HAPPY("bug_happy", "😄", "happy"),
    CALM("bug_calm", "🙂", "calm"),
    TIRED("bug_tired", "😪", "tired"),
    WORRIED("bug_worried", "😟", "worried"),
    PANICKED("bug_panicked", "😱", "panicking"),
    RELUCTANT("bug_reluctant", "😬", "reluctant"),
    PLEADING("bug_pleading", "🥺", "pleading"),
    GRUMPY("bug_grumpy", "😠", "grumpy"),
    SAD("bug_sad", "😢", "sad")
}
