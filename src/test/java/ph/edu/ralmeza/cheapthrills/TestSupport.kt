package ph.edu.ralmeza.cheapthrills

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.rules.ExternalResource
import ph.edu.ralmeza.cheapthrills.data.AppDatabase

/**
 * AppDatabase keeps its instance in a static field that outlives each test's Application; this
 * drops it so the next getInstance opens the new test's (empty) database.
 */
fun freshDatabase(): AppDatabase {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    return AppDatabase.getInstance(ApplicationProvider.getApplicationContext())
}

/** Runs [seed] on a fresh database before the activity of the rule it wraps starts. */
class SeededDatabase(private val seed: suspend (AppDatabase) -> Unit = {}) : ExternalResource() {
    override fun before() {
        val db = freshDatabase()
        kotlinx.coroutines.runBlocking { seed(db) }
    }
}

/** Every text on screen, top to bottom, one per line. */
fun AndroidComposeTestRule<*, *>.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Draws the activity's window into a PNG at [file]. */
fun AndroidComposeTestRule<*, *>.screenshot(file: File) {
    waitForIdle()
    runOnUiThread {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
