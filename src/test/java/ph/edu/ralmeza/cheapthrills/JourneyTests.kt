package ph.edu.ralmeza.cheapthrills

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ph.edu.ralmeza.cheapthrills.data.AppDatabase
import ph.edu.ralmeza.cheapthrills.data.ConsumerPersona
import ph.edu.ralmeza.cheapthrills.data.PurchaseEntity
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome
import ph.edu.ralmeza.cheapthrills.data.TriggerCategory
import ph.edu.ralmeza.cheapthrills.data.UserProfileEntity
import ph.edu.ralmeza.cheapthrills.logic.startOfDay
import ph.edu.ralmeza.cheapthrills.logic.startOfWeek

private val app get() = ApplicationProvider.getApplicationContext<Application>()
private val db get() = AppDatabase.getInstance(app)
private val prefs get() = app.getSharedPreferences("boodlebee", Context.MODE_PRIVATE)
private val thisWeek get() = startOfWeek(System.currentTimeMillis())
private fun <T> q(block: suspend AppDatabase.() -> T): T = runBlocking { db.block() }
private fun profile() = q { userProfileDao().getProfile().first() }

/** Seeds a fresh DB (and, for a returning user, a finished profile) with notifications granted. */
private fun launch(confirmedWeek: Long? = null, seed: suspend (AppDatabase) -> Unit = {}) =
    createAndroidComposeRule<MainActivity>().let { compose ->
        compose to RuleChain.outerRule(SeededDatabase { db ->
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            if (confirmedWeek != null) {
                prefs.edit().putLong("confirmed_week", confirmedWeek).commit()
                db.userProfileDao().saveProfile(UserProfileEntity(hasCompletedOnboarding = true,
                    weeklyBudget = 1000.0, savingsGoalName = "Switch", savingsGoalAmount = 5000.0,
                    impulseFreeStreakDays = 3, lastStreakDate = startOfDay(System.currentTimeMillis()),
                    lastRolloverWeekStart = thisWeek, username = "Ana"))
            }
            seed(db)
        }).around(compose)
    }

private fun AndroidComposeTestRule<*, *>.see(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

private fun AndroidComposeTestRule<*, *>.tap(text: String) {
    see(text); onNodeWithText(text).performClick()
}

/** Types into the [i]th text field from the top. */
private fun AndroidComposeTestRule<*, *>.type(i: Int, text: String) = onAllNodes(hasSetTextAction()).let { all ->
    all[all.fetchSemanticsNodes().withIndex().sortedBy { it.value.boundsInRoot.top }[i].index].performTextReplacement(text)
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1200dp")
class OnboardingJourneyTest {
    private val r = launch()
    private val compose = r.first
    @get:Rule val rules: RuleChain = r.second

    @Test
    fun newUserOnboardsToDashboard() {
        compose.tap("OKAY!")
        compose.type(0, "  ")
        compose.onNodeWithText("OKAY!").assertIsNotEnabled()
        compose.type(0, "Ana")
        compose.tap("OKAY!")
        compose.tap("ALWAYS")
        compose.see("Question 2 of 9")
        pressBack()
        compose.see("Question 1 of 9")
        repeat(9) { compose.see("Question ${it + 1} of 9"); compose.tap("SOMETIMES") }
        compose.see("Lost in the Sauce..")
        compose.tap("OKAY!")
        compose.see("Almost done!")
        compose.type(0, "1,000")
        compose.type(1, "Switch")
        compose.onNodeWithText("LET’S GO!").assertIsNotEnabled()
        compose.type(2, "5000")
        compose.tap("LET’S GO!")
        compose.see("LOG A PURCHASE")
        compose.waitUntil(5_000) { profile() != null }
        val p = profile()!!
        assertEquals(listOf(true, 1000.0, "Switch", 5000.0, "Ana"),
            listOf(p.hasCompletedOnboarding, p.weeklyBudget, p.savingsGoalName, p.savingsGoalAmount, p.username))
        val c = q { checkInDao().getAllCheckIns().first() }.single()
        assertEquals(9 to ConsumerPersona.LOST_IN_SAUCE, c.score to c.persona)
        assertEquals(thisWeek, prefs.getLong("confirmed_week", 0))
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1200dp")
class NewWeekJourneyTest {
    private val r = launch(confirmedWeek = startOfWeek(thisWeek - 1))
    private val compose = r.first
    @get:Rule val rules: RuleChain = r.second

    @Test
    fun newWeekConfirmsBudgetOncePerWeek() {
        compose.see("New Week!")
        listOf("1000", "Switch", "5000").forEach { compose.onNodeWithText(it).assertExists() }
        compose.type(0, "1500")
        compose.tap("LET’S GO!")
        compose.see("₱0.00 of ₱1,500.00")
        assertEquals(1500.0, profile()!!.weeklyBudget, 0.0)
        compose.activityRule.scenario.recreate()
        compose.see("LOG A PURCHASE")
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1200dp")
class LogPurchaseJourneyTest {
    private val r = launch(confirmedWeek = thisWeek) {
        it.purchaseDao().insertPurchase(PurchaseEntity(itemName = "Pop", isBlindBox = true, seriesName = "Labubu",
            price = 100.0, triggerCategory = TriggerCategory.DESIGN, outcome = PurchaseOutcome.BOUGHT,
            timestamp = System.currentTimeMillis()))
    }
    private val compose = r.first
    @get:Rule val rules: RuleChain = r.second

    private fun log(name: String, series: String, price: String, chip: String, button: String, warn: String? = null) {
        compose.tap("LOG A PURCHASE")
        compose.type(0, name); compose.type(1, series); compose.type(2, price)
        warn?.let(compose::see)
        listOf("BOUGHT IT", "PLAN TO").forEach { compose.onNodeWithText(it).assertIsNotEnabled() }
        compose.tap(chip); compose.tap(button)
    }
    private fun rows() = q { purchaseDao().getAllPurchases().first() }.associateBy { it.itemName }

    @Test
    fun planBuyAndOverspend() {
        log("Pop 2", "Labubu", "50", "DESIGN", "PLAN TO", "Are you sure?")
        compose.see("Bug’s proud of you for pausing on this one.")
        assertEquals(PurchaseOutcome.PLAN_TO, rows()["Pop 2"]!!.outcome)

        log("Bag", "", "50", "REWARD", "BOUGHT IT")
        compose.see("No judgement, Bug’s still on your side. Did you at least get what you wanted?")
        compose.tap("YES!")
        compose.see("Yay! At least it was worth the shot!")
        compose.see("LOG A PURCHASE")
        compose.waitUntil(5_000) { rows()["Bag"]!!.gotWhatWanted == true }

        log("Big", "", "2000", "FOMO", "BOUGHT IT", "You’re going out of budget!")
        compose.see("Agh! We won’t have savings anymore!")
        assertEquals(null, rows()["Big"])
        compose.tap("SORRY...")
        compose.tap("NOT REALLY")
        compose.see("Aw, dang it! Well, that’s enough for now!")
        compose.waitUntil(5_000) { compose.mainClock.advanceTimeBy(1_000); compose.screenTexts().contains("Streak Ended!") }
        assertEquals(0, profile()!!.impulseFreeStreakDays)
        assertEquals(PurchaseOutcome.BOUGHT, rows()["Big"]!!.outcome)
    }
}
