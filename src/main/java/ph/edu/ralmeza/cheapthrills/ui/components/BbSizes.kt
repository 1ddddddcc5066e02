/*
 * Shared dimensions: a 3 dp stroke and a 54 dp control size.
 */
package ph.edu.ralmeza.cheapthrills.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object BbSizes {
    val Stroke: Dp = 3.dp
    val Control: Dp = 54.dp
}
