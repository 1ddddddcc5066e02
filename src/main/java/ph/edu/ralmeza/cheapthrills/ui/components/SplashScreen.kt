/*
 * Shows the app logo centered on the Intro backdrop, growing from 85% to full size with a springy
 * bounce when the screen first appears.
 */
package ph.edu.ralmeza.cheapthrills.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ph.edu.ralmeza.cheapthrills.R

@Composable
fun SplashScreen() {
    val scale = remember { Animatable(0.85f) }
    // Keyed on Unit, so the animation runs once when the splash enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        // A damping ratio of 0.5 lets the scale overshoot past 1 before it settles back.
        scale.animateTo(
            targetValue = 1f,
            animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f)
        )
    }

    BbScreen(BbBackground.Intro) {
        Image(
            painter = painterResource(R.drawable.bug_logo),
            contentDescription = "BoodleBee",
            modifier = Modifier
                .align(Alignment.Center)
                .size(220.dp)
                .scale(scale.value)
        )
    }
}
