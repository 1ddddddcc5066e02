/*
 * Lists purchase motives, and each constant carries a readable label string.
 */
package ph.edu.ralmeza.cheapthrills.data

enum class TriggerCategory(val label: String) {
    FOMO("FOMO"),
    DESIGN("Design"),
    COPING("Coping"),
    TRENDY("Trendy"),
    REWARD("Reward"),
    GIFT_FOR_OTHERS("Gift for others")
}
