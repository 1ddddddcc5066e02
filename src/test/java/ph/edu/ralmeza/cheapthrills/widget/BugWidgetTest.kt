/*
 * Places a widget with Robolectric's widget manager shadow and reads its rendered text. It checks
 * that the widget first prompts the user to onboard, then shows the impulse-free streak once
 * onboarding and a planned purchase go through AppViewModel. An update broadcast triggers the
 * first render, and later renders are caught by polling with waitForTexts.
 */
package ph.edu.ralmeza.cheapthrills.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome
import ph.edu.ralmeza.cheapthrills.data.TriggerCategory
import ph.edu.ralmeza.cheapthrills.freshDatabase
import ph.edu.ralmeza.cheapthrills.viewmodel.AppViewModel

@RunWith(AndroidJUnit4::class)
class BugWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(app)

    /**
     * Walks the view tree depth first and collects the text of every TextView.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Runs up to 300 rounds, each advancing the main looper by 100 ms. It returns the last texts
     * seen even on a miss, so the caller's assertion message can show them.
     */
    private fun waitForTexts(id: Int, vararg wanted: String): List<String> {
        var shown = emptyList<String>()
        repeat(300) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            shown = texts(shadowOf(manager).getViewFor(id))
            if (wanted.all { w -> shown.any { it.contains(w) } }) return shown
            Thread.sleep(10)
        }
        return shown
    }

    @Test
    fun placedWidgetPromptsBeforeOnboardingThenShowsTheStreak() {
        freshDatabase()
        // WorkManager is set up for tests with a synchronous executor, so any work enqueued while
        // the widget updates runs without a real scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val provider = ComponentName(app, BugWidgetReceiver::class.java)
        val info = AppWidgetProviderInfo().apply { this.provider = provider }
        // Registering the provider and binding widget id 1 lets the shadow manager render views
        // for that id.
        shadowOf(manager).addInstalledProvider(info)
        val id = 1
        shadowOf(manager).addBoundWidget(id, info)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        val before = waitForTexts(id, "to meet Bug!")
        assertTrue(before.toString(), before.any { it.contains("to meet Bug!") })

        val vm = AppViewModel(app)
        vm.completeOnboarding("Ana", List(9) { 0 }, 1000.0, "Figure", 500.0)
        // This wait only lets the post-onboarding update land; nothing is asserted here.
        waitForTexts(id, "Impulse-Free Streak")
        vm.logPurchase("Labubu", null, 100.0, TriggerCategory.FOMO, PurchaseOutcome.PLAN_TO)
        val after = waitForTexts(id, "Impulse-Free Streak", "days")
        // contains here needs whole-text matches, which is stricter than the substring check
        // inside waitForTexts.
        assertTrue(after.toString(), after.contains("Impulse-Free Streak") && after.contains("days"))
    }
}
