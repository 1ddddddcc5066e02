package ph.edu.ralmeza.cheapthrills.ui.theme

import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

// A font resource name in res/font/, tagged with its weight/style, so a single
// FontFamily can collect every variant.
internal data class FontFile(
    val name: String,
    val weight: FontWeight,
    val style: FontStyle = FontStyle.Normal,
)
