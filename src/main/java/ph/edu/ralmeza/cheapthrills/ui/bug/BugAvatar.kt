package ph.edu.ralmeza.cheapthrills.ui.bug

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ph.edu.ralmeza.cheapthrills.logic.BugMood

/**
 * Renders the bee for a given [mood]. Real art goes in
 * `res/drawable/<mood.artName>` and just shows up
 * — no code change. Until then it falls back to the mood's emoji so the
 * whole flow is testable.
 *
 * It cross-fades between moods, which makes the swap read as the bug
 * "reacting" as the screen changes.
 */
@Composable
fun BugAvatar(
    mood: BugMood,
    modifier: Modifier = Modifier,
    size: Dp = 120.dp,
) {
    // Read here because composition locals can only be read inside a composable.
    val context = LocalContext.current

    // During a fade both the old and new moods are composed, and each keeps its own remembered id.
    Crossfade(targetState = mood, modifier = modifier, label = "bugMood") { current ->
        // Resolve the drawable once per mood, so it's cheap on recomposition.
        val resId = remember(current) {
            // getIdentifier returns 0 when no drawable has this name, so artName must be a bare
            // resource name with no file extension.
            context.resources.getIdentifier(current.artName, "drawable", context.packageName)
        }

        // The emoji scales with the box. At the default 120.dp it is drawn at 84.sp, and at 64.dp
        // at about 44.8.sp.
        Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
            // A zero id means no art, so drawing must fall back to the emoji. painterResource is
            // never given 0.
            if (resId != 0) {
                Image(
                    painter = painterResource(resId),
                    contentDescription = "Bug is ${current.label}",
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // No art yet — show the emoji placeholder. Easy to spot and test.
                Text(
                    text = current.emoji,
                    fontSize = (size.value * 0.7f).sp,
                )
            }
        }
    }
}

/**
 * Quick visual check: shows every mood at once. Handy on a spare screen
 * while you're wiring up art, or in the layout preview.
 */
@Preview(showBackground = true)
@Composable
fun BugMoodGallery() {
    // The gallery follows the enum's declaration order, so new moods appear here automatically.
    val moods = BugMood.values()
    MaterialTheme {
        Surface {
            Column(Modifier.padding(16.dp)) {
                moods.forEach { mood ->
                    Text(mood.label)
                    BugAvatar(mood = mood, size = 64.dp)
                }
            }
        }
    }
}
