/*
 * Enumerates the four button styles by their color names.
 */
package ph.edu.ralmeza.cheapthrills.ui.components

enum class BbButtonStyle {
    White,
    Yellow,
    Black,
    Red,
}
