/*
 * Builds the app's Material 3 theme from a fixed light color scheme and a typography whose fonts
 * are found at runtime by resource name. CheapThrillsTheme resolves a display family with one
 * Black face and a body family with four faces through rememberFontFamily. It passes both families
 * to bbTypography and hands the scheme and typography to MaterialTheme. Display, headline and
 * title rungs use the display family, while body and label rungs use the body family. Font
 * resources that are not found are dropped, so the theme still renders on the default family.
 */
package ph.edu.ralmeza.cheapthrills.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Ink is the primary color with Paper text on it, and Yellow fills the containers, surfaceVariant
 * and the highest surface container; the other surface containers stay Paper.
 */
private val BbColorScheme: ColorScheme = lightColorScheme(
    primary = BbColors.Ink,
    onPrimary = BbColors.Paper,
    primaryContainer = BbColors.Yellow,
    onPrimaryContainer = BbColors.Ink,
    secondary = BbColors.Honey,
    onSecondary = BbColors.Ink,
    secondaryContainer = BbColors.Yellow,
    onSecondaryContainer = BbColors.Ink,
    background = BbColors.Paper,
    onBackground = BbColors.Ink,
    surface = BbColors.Paper,
    onSurface = BbColors.Ink,
    surfaceVariant = BbColors.Yellow,
    onSurfaceVariant = BbColors.Ink,
    outline = BbColors.Ink,
    surfaceContainerLowest = BbColors.Paper,
    surfaceContainerLow = BbColors.Paper,
    surfaceContainer = BbColors.Paper,
    surfaceContainerHigh = BbColors.Paper,
    surfaceContainerHighest = BbColors.Yellow,
    error = BbColors.Alert,
    onError = BbColors.Paper,
)

// Looks up each font by resource name, skipping missing ones; falls back to the
// default family when none of them exist.
@Composable
private fun rememberFontFamily(files: List<FontFile>): FontFamily {
    val context = LocalContext.current
    // remember has no keys, so the resource lookup runs once for this call site and later changes
    // to files are ignored.
    return remember {
        files
            .mapNotNull { file ->
                val resId = context.resources.getIdentifier(
                    file.name, "font", context.packageName
                )
                // getIdentifier returns 0 when no font resource has that name, so that file is
                // skipped; if only bb_body_regular exists, the body family has one Normal face,
                // and if none exist, FontFamily.Default is used.
                if (resId == 0) null
                else Font(resId, weight = file.weight, style = file.style)
            }
            .let { if (it.isEmpty()) FontFamily.Default else FontFamily(it) }
    }
}

// Display styles always use the Black weight.
private fun displayStyle(family: FontFamily, size: Int, line: Int) = TextStyle(
    fontFamily = family,
    fontWeight = FontWeight.Black,
    fontSize = size.sp,
    lineHeight = line.sp,
)

/**
 * Body rungs default to Normal weight; labels pass Bold or Medium.
 */
private fun bodyStyle(
    family: FontFamily,
    size: Int,
    line: Int,
    weight: FontWeight = FontWeight.Normal,
) = TextStyle(
    fontFamily = family,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
)

/**
 * Each pair is font size, then line height in sp; displayLarge sets 48sp text on a 54sp line.
 */
private fun bbTypography(display: FontFamily, body: FontFamily) = Typography(
    // Display rungs (Black)
    displayLarge = displayStyle(display, 48, 54),
    displayMedium = displayStyle(display, 44, 50),
    displaySmall = displayStyle(display, 40, 46),
    headlineLarge = displayStyle(display, 32, 38),
    headlineMedium = displayStyle(display, 28, 34),
    headlineSmall = displayStyle(display, 24, 30),
    titleLarge = displayStyle(display, 20, 26),
    titleMedium = displayStyle(display, 18, 24),
    titleSmall = displayStyle(display, 16, 22),

    // Body rungs
    bodyLarge = bodyStyle(body, 16, 23),
    bodyMedium = bodyStyle(body, 14, 20),
    bodySmall = bodyStyle(body, 12, 16),
    labelLarge = bodyStyle(body, 14, 18, FontWeight.Bold),
    labelMedium = bodyStyle(body, 12, 16, FontWeight.Bold),
    labelSmall = bodyStyle(body, 11, 14, FontWeight.Medium),
)

// Every Material typography rung is mapped above to the display or body family.
@Composable
fun CheapThrillsTheme(content: @Composable () -> Unit) {
    // If bb_display is missing, the display rungs fall back to the default family but still ask
    // for Black weight.
    val displayFont = rememberFontFamily(
        listOf(FontFile("bb_display", FontWeight.Black))
    )
    val bodyFont = rememberFontFamily(
        listOf(
            FontFile("bb_body_regular", FontWeight.Normal),
            FontFile("bb_body_medium", FontWeight.Medium),
            FontFile("bb_body_bold", FontWeight.Bold),
            FontFile("bb_body_italic", FontWeight.Normal, FontStyle.Italic),
        )
    )
    // Keyed on both families, so the typography is rebuilt only when a resolved family changes.
    val typography = remember(displayFont, bodyFont) {
        bbTypography(displayFont, bodyFont)
    }

    // The same light scheme is always applied, because no dark variant is chosen here.
    MaterialTheme(
        colorScheme = BbColorScheme,
        typography = typography,
        content = content,
    )
}
