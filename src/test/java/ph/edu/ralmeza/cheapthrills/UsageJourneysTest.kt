package ph.edu.ralmeza.cheapthrills

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ph.edu.ralmeza.cheapthrills.data.AppDatabase
import ph.edu.ralmeza.cheapthrills.data.CheckInEntity
import ph.edu.ralmeza.cheapthrills.data.ConsumerPersona.CHILL_GUY
import ph.edu.ralmeza.cheapthrills.data.ConsumerPersona.KINDA_COOKED
import ph.edu.ralmeza.cheapthrills.data.PurchaseEntity
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome.BOUGHT
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome.PLAN_TO
import ph.edu.ralmeza.cheapthrills.data.TriggerCategory
import ph.edu.ralmeza.cheapthrills.data.TriggerCategory.DESIGN
import ph.edu.ralmeza.cheapthrills.data.TriggerCategory.FOMO
import ph.edu.ralmeza.cheapthrills.data.UserProfileEntity
import ph.edu.ralmeza.cheapthrills.logic.startOfDay
import ph.edu.ralmeza.cheapthrills.logic.startOfWeek
import ph.edu.ralmeza.cheapthrills.viewmodel.AppViewModel

/** Dashboard, notification popup, Recap, History, check-in and weekly rollover on seeded data. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UsageJourneysTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val now = System.currentTimeMillis()
    private val week = startOfWeek(now)
    private val prefs = app.getSharedPreferences("boodlebee", 0)
    private val profile = UserProfileEntity(
        hasCompletedOnboarding = true, weeklyBudget = 1000.0, savingsGoalName = "Figure", savingsGoalAmount = 5000.0,
        lastStreakDate = startOfDay(now), lastRolloverWeekStart = week, remindersEnabled = false, username = "Ana",
    )

    private fun daysAgo(n: Int) = Calendar.getInstance().apply { timeInMillis = startOfDay(now); add(Calendar.DATE, -n) }.timeInMillis
    private fun buy(name: String, price: Double, t: Long, series: String? = null, o: PurchaseOutcome = BOUGHT, tr: TriggerCategory = FOMO) =
        PurchaseEntity(itemName = name, isBlindBox = series != null, seriesName = series, price = price, triggerCategory = tr, outcome = o, timestamp = t)

    /** Fresh database seeded by [seed], this week confirmed, then MainActivity until the dashboard shows. */
    private fun open(grant: Boolean = true, seed: suspend AppDatabase.() -> Unit): AppDatabase {
        val db = freshDatabase()
        runBlocking { db.userProfileDao().saveProfile(profile); db.seed() }
        prefs.edit().clear().putLong("confirmed_week", week).commit()
        if (grant) shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        see("Hi, Ana!")
        return db
    }
    private lateinit var scenario: ActivityScenario<MainActivity>
    private fun texts() = (compose as AndroidComposeTestRule<*, *>).screenTexts()
    private fun see(vararg t: String) = runCatching { compose.waitUntil(5_000) { texts().containsAll(t.asList()) } }
        .onFailure { throw AssertionError("missing ${t.toList() - texts().toSet()} in ${texts()}") }
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun dashboardShowsTheWeekAWhisperAndOpensLog() {
        open {
            userProfileDao().saveProfile(profile.copy(lastStreakDate = daysAgo(2)))
            purchaseDao().insertPurchase(buy("Bunny", 400.0, now))
            checkInDao().insertCheckIn(CheckInEntity(score = 5, persona = KINDA_COOKED, timestamp = now))
        }
        see("Streak Revived!", "Oh, we’re kinda cooked!", "Well, if you say so!", "₱400.00 of ₱1,000.00", "Level 2 - Neutral")
        assertTrue(texts().joinToString("|").contains("1|of|3|2|days|Impulse-Free Streak"))
        assertFalse("CHECK IN" in texts())
        click("Streak Revived!")
        compose.waitUntil(5_000) { "Streak Revived!" !in texts() }
        click("LOG A PURCHASE")
        see("Log a Purchase")
    }

    @Test
    fun notificationPopupShowsUntilAnsweredAndAllowAsksTheSystem() {
        val ask = "Allow BoodleBee to send you notifications?"
        open(grant = false) {}
        see(ask)
        click("DON’T ALLOW")
        compose.waitUntil(5_000) { ask !in texts() }
        assertTrue(prefs.getBoolean("asked_notifications", false))
        for (answered in listOf(true, false)) {
            prefs.edit().putBoolean("asked_notifications", answered).commit()
            scenario.close()
            scenario = ActivityScenario.launch(MainActivity::class.java)
            see("Hi, Ana!")
            assertEquals(!answered, ask in texts())
        }
        click("ALLOW")
        compose.waitUntil(5_000) { ask !in texts() }
        assertTrue(prefs.getBoolean("asked_notifications", false))
        scenario.onActivity {
            assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
    }

    @Test
    fun recapShowsYearReasonsCheckInsAndOneOpenMonth() {
        val other = Calendar.getInstance().apply {
            timeInMillis = startOfDay(now); add(Calendar.MONTH, if (get(Calendar.MONTH) == 0) 1 else -1); set(Calendar.DATE, 15)
        }.timeInMillis
        val (late, early) = if (other > now) other to now else now to other
        open {
            purchaseDao().insertPurchase(buy("Bunny", 300.0, late))
            purchaseDao().insertPurchase(buy("Robot", 200.0, early, o = PLAN_TO, tr = DESIGN))
            checkInDao().insertCheckIn(CheckInEntity(score = 0, persona = CHILL_GUY, timestamp = daysAgo(40)))
            checkInDao().insertCheckIn(CheckInEntity(score = 5, persona = KINDA_COOKED, timestamp = now))
        }
        click("RECAP")
        val day = SimpleDateFormat("MMMM d")
        val month = SimpleDateFormat("MMMM yyyy")
        see("Your Recap", "Spent ₱300.00", "Bought 1", "Planned 1", "Saved ₱0.00 of ₱5,000.00 for Figure",
            "FOMO: 50%", "DESIGN: 50%", day.format(Date(daysAgo(40))), "Just A Chill Guy", "(Score : 0)",
            day.format(Date(now)), "Oh, we’re kinda cooked!", "(Score : 5)", month.format(Date(late)), "Planned 0", "FOMO: 100%")
        assertFalse("DESIGN: 100%" in texts())
        click(month.format(Date(early)))
        see("DESIGN: 100%", "Spent ₱0.00")
        assertFalse("FOMO: 100%" in texts())
    }

    @Test
    fun historyListsCardsAndLongPressDeletesOrKeeps() {
        open {
            purchaseDao().insertPurchase(buy("Bunny", 250.0, now, "Forest"))
            purchaseDao().insertPurchase(buy("Robot", 180.5, now, o = PLAN_TO, tr = DESIGN))
        }
        click("HISTORY")
        see("Bunny", "₱250.00", "Forest | FOMO", SimpleDateFormat("MMMM d, yyyy (h:mm a)").format(Date(now)), "Bought",
            "Robot", "₱180.50", "Design", "Plan to")
        longPress("Robot")
        see("Delete Entry?")
        click("CANCEL")
        longPress("Bunny")
        click("DELETE")
        compose.waitUntil(5_000) { "Bunny" !in texts() }
        assertFalse("Delete Entry?" in texts())
        see("Robot")
        longPress("Robot")
        click("DELETE")
        see("No records yet!")
    }

    @Test
    fun checkInSurveyRecordsThePersonaAndUpdatesTheDashboard() {
        val db = open { checkInDao().insertCheckIn(CheckInEntity(score = 0, persona = CHILL_GUY, timestamp = daysAgo(20))) }
        see("Just A Chill Guy")
        click("CHECK IN")
        repeat(9) { i -> see("Question ${i + 1} of 9"); click(if (i < 4) "SOMETIMES" else "NEVER") }
        see("Oh, We’re Kinda Cooked!")
        click("OKAY!")
        see("Hi, Ana!", "Oh, we’re kinda cooked!")
        assertFalse("CHECK IN" in texts())
        val latest = runBlocking { db.checkInDao().getLatestCheckIn().first() }!!
        assertEquals(4 to KINDA_COOKED, latest.score to latest.persona)
    }

    @Test
    fun openingSavesLastWeeksLeftoverOncePerWeekAndAdvancesTheStreak() {
        val lastWeek = startOfWeek(week - 1)
        val dao = freshDatabase().run {
            runBlocking {
                purchaseDao().insertPurchase(buy("Bunny", 400.0, lastWeek + 86_400_000))
                purchaseDao().insertPurchase(buy("Robot", 50.0, week)) // this week's first instant, not last week's
            }
            userProfileDao()
        }
        fun openVm(p: UserProfileEntity, done: (UserProfileEntity) -> Boolean): UserProfileEntity {
            runBlocking { dao.saveProfile(p) }
            AppViewModel(app)
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                runBlocking { dao.getProfile().first() }!!.let { if (done(it)) return it }
                Thread.sleep(20)
            }
            throw AssertionError("profile not saved")
        }
        val p = profile.copy(totalSaved = 100.0, impulseFreeStreakDays = 3, lastStreakDate = daysAgo(2), lastRolloverWeekStart = lastWeek)
        val first = openVm(p) { it.lastRolloverWeekStart == week }
        assertEquals(700.0 to 5, first.totalSaved to first.impulseFreeStreakDays)
        val again = openVm(first.copy(lastStreakDate = daysAgo(1))) { it.impulseFreeStreakDays == 6 }
        assertEquals(700.0, again.totalSaved, 0.0)
        val over = openVm(again.copy(weeklyBudget = 300.0, lastRolloverWeekStart = lastWeek)) { it.lastRolloverWeekStart == week }
        assertEquals(700.0, over.totalSaved, 0.0)
    }
}
