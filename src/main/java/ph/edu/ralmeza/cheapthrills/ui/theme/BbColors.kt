/*
 * Brand palette as fixed ARGB colors, all fully opaque; the theme color scheme assigns them to
 * Material roles.
 */
package ph.edu.ralmeza.cheapthrills.ui.theme

import androidx.compose.ui.graphics.Color

object BbColors {
    val Yellow   = Color(0xFFFFF43A)
    val Honey    = Color(0xFFFCDC22)
    val Ink      = Color(0xFF000000)
    val Paper    = Color(0xFFFFFFFF)
    val Alert    = Color(0xFFE92E15)
    val Green    = Color(0xFF15E95C)
    val Amber    = Color(0xFFFFC814)
    val Orange   = Color(0xFFFF8000)
}
