/*
 * Reusable Compose widgets that share one look: Ink outlines at BbSizes.Stroke, flat Paper, Ink,
 * Honey or Yellow fills, and circular or rounded clips. The widgets hold no selection, toggle or
 * progress state of their own; the caller passes it in and gets change callbacks back. BbPopup
 * builds a modal dialog from BbButton rows and an optional avatar or icon. BbWhisperHost shows
 * BbWhisperCard in AnimatedVisibility, calls onDismiss after a delay, and keeps the last message
 * so the exit animation still has a card to slide out.
 */
package ph.edu.ralmeza.cheapthrills.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import ph.edu.ralmeza.cheapthrills.logic.BugMessage
import ph.edu.ralmeza.cheapthrills.logic.BugMood
import ph.edu.ralmeza.cheapthrills.ui.bug.BugAvatar
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors.Honey
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors.Ink
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors.Paper
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors.Yellow

/** Chip / tab toggle: pill-shaped, filled when selected. */
@Composable
fun BbChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background and clickable, so the fill and the ripple keep the pill shape.
    // Padding is applied last, so only the text is inset by 16dp while the border wraps the full
    // 42dp height. Only the RadioButton role is set, and selection is shown by swapping Ink and
    // Paper.
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(CircleShape)
            .background(if (selected) Ink else Paper)
            .border(BbSizes.Stroke, Ink, CircleShape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's string is uppercased only for display, and maxLines = 1 keeps the chip at
        // its fixed height.
        Text(
            text = text.uppercase(),
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) Paper else Ink,
            maxLines = 1,
        )
    }
}

/** Fixed-size toggle pill, on/off, with a round knob. */
@Composable
fun BbToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The interaction source is remembered so the clickable keeps a stable one across
    // recompositions. With indication = null there is no ripple; the knob move and the colour swap
    // are the only feedback.
    val source = remember { MutableInteractionSource() }
    // The knob matches the 30dp track height, so on the 61dp track it moves 31dp between
    // CenterStart and CenterEnd.
    val knob = 30.dp   // circular knob, as tall as the track
    // A tap only reports !checked. If the caller does not feed the new value back in, the knob
    // stays where it is.
    Box(
        modifier = modifier
            .size(width = 61.dp, height = 30.dp)
            .clip(CircleShape)
            .background(if (checked) Ink else Paper)
            .border(BbSizes.Stroke, Ink, CircleShape)
            .clickable(interactionSource = source, indication = null, role = Role.Switch, onClick = { onCheckedChange(!checked) }),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The knob colours are the inverse of the track: Paper on Ink when checked, Honey on Paper
        // when not.
        Box(
            modifier = Modifier
                .size(knob)
                .clip(CircleShape)
                .background(if (checked) Paper else Honey)
                .border(BbSizes.Stroke, Ink, CircleShape),
        )
    }
}

/** Progress bar: filled track + round knob at the leading edge. */
@Composable
fun BbProgressBar(
    progress: Float,
    fill: Color,
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
    knob: Color = Honey,
) {
    // BoxWithConstraints exposes maxWidth in dp, which the fill width and the knob offset are
    // computed from.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(CircleShape)
            .background(Paper)
            .border(BbSizes.Stroke, Ink, CircleShape),
    ) {
        // Out-of-range input is clamped, so 1.4 draws as full and -0.2 draws as empty.
        val frac = progress.coerceIn(0f, 1f)
        // Keep the filled portion (and its knob) fully inside the bar at low progress.
        val fillW = (maxWidth * frac).coerceAtLeast(height)
        // For example, with maxWidth 300dp and height 40dp, a progress of 0.05 gives 15dp, which
        // is raised to 40dp, and the knob offset is 0. A progress of 0.5 gives a fill of 150dp and
        // a knob offset of 110dp, so the knob's right edge meets the end of the fill. At exactly 0
        // the fill is skipped but the knob still sits at offset 0.
        if (frac > 0f) {
            // The fill is drawn before the knob so the knob overlaps it, and its own border
            // outlines the end of the filled part.
            Box(
                modifier = Modifier
                    .width(fillW)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(fill)
                    .border(BbSizes.Stroke, Ink, CircleShape),
            )
        }
        // Knob at the end of the filled portion.
        Box(
            modifier = Modifier
                .offset(x = fillW - height)
                .size(height)
                .clip(CircleShape)
                .background(knob)
                .border(BbSizes.Stroke, Ink, CircleShape),
        )
    }
}

/** Back arrow: a simple ink chevron/line. */
@Composable
fun BbBackArrow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The box gives a 48dp touch target with the arrow left-aligned. The Canvas has no text, so
    // the "Back" description gives the button its spoken label.
    Box(
        modifier = modifier.size(48.dp).clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = "Back" },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The shaft spans the full 30dp width, and both arrowhead arms start at its left midpoint.
        Canvas(modifier = Modifier.size(width = 30.dp, height = 14.dp)) {
            // The stroke is set in dp and converted with the current density, so it looks the same
            // thickness on every screen.
            val strokePx = 3.dp.toPx()
            val cy = size.height / 2f
            // The tip is half the height, so each arm runs 7dp across and 7dp up or down: a
            // 45-degree arrowhead inside the 14dp-tall canvas.
            val tip = size.height / 2f
            // shaft
            drawLine(
                color = Ink,
                start = Offset(0f, cy),
                end = Offset(size.width, cy),
                strokeWidth = strokePx,
                cap = StrokeCap.Round,
            )
            // arrowhead
            drawLine(color = Ink, start = Offset(0f, cy), end = Offset(tip, 0f), strokeWidth = strokePx, cap = StrokeCap.Round)
            // Round caps on all three lines make them meet cleanly at the shared left point.
            drawLine(color = Ink, start = Offset(0f, cy), end = Offset(tip, size.height), strokeWidth = strokePx, cap = StrokeCap.Round)
        }
    }
}

/**
 * A centered yellow popup card with a title, a line of text, and rounded buttons.
 *
 * Above the title it can show a bug avatar for [mood], and either a custom asset
 * [iconImage] (a drawable name) or a generic material [icon]. Provide [secondaryText]
 * for a two-button decision popup (secondary on the left, primary on the right); omit it
 * for a single centered primary button.
 *
 * [stackButtons] makes the two buttons full-width and stacked vertically instead of
 * side by side (primary on top, secondary below).
 */
@Composable
fun BbPopup(
    title: String,
    body: String,
    primaryText: String,
    onPrimary: () -> Unit,
    onDismissRequest: () -> Unit,
    mood: BugMood? = null,
    icon: ImageVector? = null,
    iconImage: String? = null,
    secondaryText: String? = null,
    onSecondary: () -> Unit = {},
    stackButtons: Boolean = false,
) {
    // dismissOnClickOutside = false: a tap on the scrim does not dismiss the popup.
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(dismissOnClickOutside = false)) {
        // The same shape is passed to clip and border, so the stroke follows the 28dp corners.
        val shape = RoundedCornerShape(28.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Yellow)
                .border(BbSizes.Stroke, Ink, shape)
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar is independent of the icon branch below, so the popup can show both.
            if (mood != null) BugAvatar(mood = mood, size = 116.dp)
            val context = LocalContext.current
            // The drawable is looked up by name at runtime and remembered per iconImage. A null or
            // unknown name gives 0, which falls through to icon.
            val drawableId = remember(iconImage) {
                iconImage?.let { context.resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
            }
            // When both a custom drawable and a material icon are given, the drawable wins.
            if (drawableId != 0) {
                Image(painterResource(drawableId), contentDescription = null, modifier = Modifier.size(52.dp))
            } else if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = Ink)
            }
            Spacer(Modifier.height(6.dp))
            // An empty title is skipped together with its spacer, so no extra gap is left.
            if (title.isNotEmpty()) {
                Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
            }
            // An empty body is left out entirely.
            if (body.isNotEmpty()) {
                Text(body, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(20.dp))
            // With no secondaryText there is one fixed 160dp primary button, and onSecondary is
            // never wired.
            if (secondaryText == null) {
                BbButton(primaryText, onClick = onPrimary, modifier = Modifier.width(160.dp))
            } else if (stackButtons) {
                // When stacked, the order is reversed from the row layout: primary on top,
                // secondary below.
                BbButton(primaryText, onClick = onPrimary, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                BbButton(secondaryText, onClick = onSecondary, modifier = Modifier.fillMaxWidth())
            } else {
                // Equal weights give each button half the width after the 12dp gap. Top alignment
                // lines the buttons up if wrapped labels make them different heights.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    BbButton(secondaryText, onClick = onSecondary, modifier = Modifier.weight(1f))
                    BbButton(primaryText, onClick = onPrimary, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/** A Bug-talk card: bug icon on the left, title + body on the right, optional centered
 *  footer line underneath.
 *
 *  The mood/title/body/footer come from a [ph.edu.ralmeza.cheapthrills.logic.BugMessage]. */
@Composable
fun BbWhisperCard(message: BugMessage, modifier: Modifier = Modifier, onClick: () -> Unit = {}) {
    // The whole card is tappable with no ripple, using a remembered interaction source.
    val interaction = remember { MutableInteractionSource() }
    // Only the top corners are rounded; the bottom edge and its border stay straight.
    val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)   // bottom-aligned card
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Paper)
            .border(BbSizes.Stroke, Ink, shape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(start = 20.dp, top = 18.dp, end = 24.dp, bottom = 22.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            BugAvatar(mood = message.mood, size = 92.dp)
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column the width left after the 92dp avatar and the
            // spacer, so long text wraps instead of pushing the avatar out.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // The title is shown even when empty; only an empty body is left out.
                Text(message.title, style = MaterialTheme.typography.titleLarge)
                if (message.body.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(message.body, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // A null footer drops both the spacer and the line.
        message.footer?.let { footer ->
            Spacer(Modifier.height(10.dp))
            Text(
                footer,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Drives the floating Bug whisper for one screen: shows [message] for [durationMs], then
 *  calls [onDismiss] so the caller clears its state.
 *  The last message is cached so the slide-out animation has content to animate while the
 *  caller's state is already back to null.
 *  Must be called inside a [BoxScope] (e.g. within a `Box`). */
@Composable
fun BoxScope.BbWhisperHost(
    message: BugMessage?,
    onDismiss: () -> Unit,
    durationMs: Long = 4_000L,
) {
    // This holds the most recent non-null message across recompositions. It is never cleared, so
    // it is ready for the exit animation.
    var lastShown by remember { mutableStateOf<BugMessage?>(null) }
    // The effect restarts whenever the message key changes. A new message cancels the pending
    // delay and starts a fresh full duration. A null message does nothing here.
    LaunchedEffect(message) {
        if (message != null) {
            lastShown = message
            // The delay is cancellable. If the message changes or the host leaves composition
            // first, this run never calls onDismiss.
            delay(durationMs)
            onDismiss()
        }
    }
    // When message turns null, the content lambda keeps composing during the exit, so message ?:
    // lastShown supplies the old card. The {it} offsets slide the card by its full height, so it
    // enters from and leaves past the bottom edge. Tapping the card dismisses it early, and the
    // effect then sees null and does nothing.
    AnimatedVisibility(
        visible = message != null,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
    ) {
        (message ?: lastShown)?.let { shown ->
            BbWhisperCard(message = shown, onClick = onDismiss)
        }
    }
}
