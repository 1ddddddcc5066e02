package ph.edu.ralmeza.cheapthrills

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start: MainActivity on an empty database shows the splash, then Bug's intro. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SeededDatabase()).around(compose)

    @Test
    fun startShowsSplashThenIntro() {
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithContentDescription("BoodleBee").assertIsDisplayed()

        compose.mainClock.autoAdvance = true
        compose.waitUntil(5_000) { compose.screenTexts().contains("Hi! I’m Bug!") }
        compose.onNodeWithText("OKAY!").assertIsDisplayed()

        println("Screen texts:")
        compose.screenTexts().forEach { println("  $it") }
        val png = File("target/screenshots/start.png")
        compose.screenshot(png)
        println("Screenshot: ${png.absolutePath}")
    }
}
