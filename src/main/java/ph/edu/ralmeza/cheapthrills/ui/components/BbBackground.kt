/*
 * Pairs each screen backdrop with a BbColors fill and an optional pattern name.
 */
package ph.edu.ralmeza.cheapthrills.ui.components

import androidx.compose.ui.graphics.Color
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors

enum class BbBackground(val color: Color, val pattern: String?) {
    Intro(BbColors.Yellow, pattern = "pattern_intro"),
    Survey(BbColors.Honey, pattern = "pattern_survey"),
    Dashboard(BbColors.Yellow, pattern = "pattern_dashboard"),
    /**
     * Plain is the only entry with no pattern.
     */
    Plain(BbColors.Paper, pattern = null),
}
