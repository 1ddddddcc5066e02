/*
 * Four personas, chosen from the survey score by classifyPersona. The trailing comments give each
 * persona's score band.
 */
package ph.edu.ralmeza.cheapthrills.data

enum class ConsumerPersona(val label: String) {
    CHILL_GUY("just a chill guy"),           // Score: 0
    SOMETIMES("it be like that sometimes"),   // Score: 1–2
    KINDA_COOKED("oh we're kinda cooked"),    // Score: 3–7
    LOST_IN_SAUCE("lost in the sauce"),       // Score: 8 and above
}
