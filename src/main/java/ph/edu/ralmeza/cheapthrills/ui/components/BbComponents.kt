/*
 * Shared Compose pieces that give the app's screens one look: a colored full-screen backdrop,
 * pill-shaped buttons and text fields, labeled field stacks and a layout with a button pinned to
 * the bottom. BbScreen draws the background and optional pattern, then places content inside the
 * safe-drawing insets. BbButton and BbTextField both clip to CircleShape, draw a BbSizes.Stroke
 * outline and default to the BbSizes.Control height, so they line up in one column. BbCtaColumn
 * builds on BbButton and passes its buttonColor through as the button's fillColor. The components
 * share no state, and each one keeps its own remembered values.
 */
package ph.edu.ralmeza.cheapthrills.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors

/** Full-screen background color plus an optional pattern image; content sits inside the safe-drawing insets. */
@Composable
fun BbScreen(
    background: BbBackground,
    content: @Composable BoxScope.() -> Unit,
) {
    // Box children draw in order, so the color comes first, the pattern covers it and the content
    // box sits on top.
    Box(Modifier.fillMaxSize().background(background.color)) {
        val pattern = background.pattern
        if (pattern != null) {
            val context = LocalContext.current
            // Look up the pattern drawable by its resource name.
            val patternRes = remember(pattern) {
                // getIdentifier returns 0 when no drawable has that name. Keying remember on
                // pattern means the lookup reruns only when the name changes.
                context.resources.getIdentifier(pattern, "drawable", context.packageName)
            }
            // A missing or misspelled pattern name leaves only the plain color instead of passing
            // id 0 to painterResource.
            if (patternRes != 0) {
                Image(
                    painter = painterResource(patternRes),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Only this inner box takes the insets, so the pattern still fills the screen behind the
        // system bars.
        Box(Modifier.fillMaxSize().safeDrawingPadding(), content = content)
    }
}

/**
 * Pill button whose colors depend on [style] and on whether it is pressed or [active].
 * Pass [fillColor] to give an [active] button its own fill (e.g. a per-choice color) instead of
 * honey; only used with the [BbButtonStyle.White] style.
 */
@Composable
fun BbButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: BbButtonStyle = BbButtonStyle.White,
    enabled: Boolean = true,
    height: Dp = BbSizes.Control,
    active: Boolean = false,
    fillColor: Color? = null,
) {
    // The same source is passed to clickable below, which lets collectIsPressedAsState see this
    // button's own touches across recompositions.
    val interaction = remember { MutableInteractionSource() }
    // Setting active holds the pressed colors without a touch, for example to mark a selected
    // choice.
    val pressed = interaction.collectIsPressedAsState().value || active
    // Resolve (fill, text, outline). Disabled is always grey; white takes the honey (or [fillColor])
    // fill when pressed, any other style inverts to the pressed look.
    val (fill, textColor, outline) = when {
        // This branch is checked first, so a disabled button ignores both pressed and active.
        !enabled -> Triple(Color(0xFFE6E6E6), Color(0xFF8C8C8C), Color(0xFF8C8C8C))
        // fillColor is read only in this branch. For example, White with active = true and
        // fillColor = Color.Red gives a red fill with ink text, and with fillColor null the fill
        // is honey.
        style == BbButtonStyle.White -> Triple(
            if (pressed) fillColor ?: BbColors.Honey else BbColors.Paper, BbColors.Ink, BbColors.Ink)
        // Yellow, Red and the fallback style all swap their fill and text colors on press, and
        // every enabled style keeps an ink outline.
        style == BbButtonStyle.Yellow -> Triple(
            if (pressed) BbColors.Ink else BbColors.Honey,
            if (pressed) BbColors.Paper else BbColors.Ink, BbColors.Ink)
        style == BbButtonStyle.Red -> Triple(
            if (pressed) BbColors.Ink else BbColors.Alert,
            if (pressed) BbColors.Paper else BbColors.Ink, BbColors.Ink)
        else -> Triple(
            if (pressed) BbColors.Honey else BbColors.Ink,
            if (pressed) BbColors.Ink else BbColors.Paper, BbColors.Ink)
    }
    val stroke = BbSizes.Stroke
    // Clipping before background keeps the fill inside the pill. With indication = null there is
    // no ripple, so the color swap is the only press feedback. Padding comes after clickable, so
    // the whole pill, padding included, can be tapped.
    Box(
        modifier
            .height(height)
            .clip(CircleShape)
            .background(fill)
            .border(stroke, outline, CircleShape)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled,
                role = Role.Button, onClick = onClick)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Labels are uppercased and kept to one line, so a long label is cut off with an ellipsis
        // instead of making the pill taller.
        Text(
            text = text.uppercase(),
            style = MaterialTheme.typography.labelLarge,
            color = textColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Paper pill field with an outline (alert-colored on error) and an italic placeholder. */
@Composable
fun BbTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    isError: Boolean = false,
) {
    // Medium weight is applied on top of the theme's bodyMedium, and the entered text is always
    // ink.
    val textStyle = MaterialTheme.typography.bodyMedium.copy(
        color = BbColors.Ink, fontWeight = FontWeight.Medium)
    // The fixed BbSizes.Control height matches BbButton's default height.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().height(BbSizes.Control),
        singleLine = true,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType, capitalization = capitalization, imeAction = imeAction),
        keyboardActions = keyboardActions,
        cursorBrush = SolidColor(BbColors.Ink),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(BbColors.Paper)
                    .border(BbSizes.Stroke,
                        if (isError) BbColors.Alert else BbColors.Ink, CircleShape)
                    .padding(horizontal = 22.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is shown only while the value is empty. Because it is composed
                // before inner(), the text and cursor draw over it.
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontStyle = FontStyle.Italic),
                        color = BbColors.Ink.copy(alpha = 0.65f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // BasicTextField's decorationBox has to call inner to show and edit the actual
                // text. Leaving it out would show only the pill and the placeholder.
                inner()
            }
        },
    )
}

/** Ink label in the title style, shown above a field. */
@Composable
fun BbFieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = BbColors.Ink, style = MaterialTheme.typography.titleLarge)
}

/** A [field] stacked under its [label]. */
@Composable
fun BbLabeledField(
    label: String,
    modifier: Modifier = Modifier,
    field: @Composable () -> Unit,
) {
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 6 dp start padding moves the label in from the pill's rounded edge, and the bottom
        // padding separates it from the field.
        BbFieldLabel(label, Modifier.padding(start = 6.dp, bottom = 6.dp))
        field()
    }
}

/**
 * Full-screen CTA layout: side padding, a centered scrollable [content] region, then
 * a bottom-anchored [buttonText] pill.
 */
@Composable
fun BbCtaColumn(
    buttonText: String,
    onButtonClick: () -> Unit,
    modifier: Modifier = Modifier,
    buttonEnabled: Boolean = true,
    contentVerticalArrangement: Arrangement.Vertical = Arrangement.Center,
    buttonColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier.fillMaxSize().padding(horizontal = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) gives this region all the height left after the spacers and the button, which
        // keeps the button at the bottom. Content taller than that scrolls inside the region
        // instead of pushing the button off screen.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = contentVerticalArrangement,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
        Spacer(Modifier.height(16.dp))
        // widthIn(min = 147.dp) stops a short label from making a narrow pill. active is not set
        // here, so buttonColor shows only while the button is held down.
        BbButton(
            buttonText,
            onButtonClick,
            modifier = Modifier.widthIn(min = 147.dp),
            enabled = buttonEnabled,
            fillColor = buttonColor,
        )
        // This fixed gap keeps the button above the bottom edge of the safe area.
        Spacer(Modifier.height(40.dp))
    }
}
