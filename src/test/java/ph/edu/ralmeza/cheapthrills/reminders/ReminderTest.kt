/*
 * Drives the daily reminder through Robolectric. Onboarding through AppViewModel should arm one
 * daily repeating alarm, and the reminders switch should cancel and re-arm it. Firing the alarm
 * should post a mood notification only when enough days have passed since the last check-in. The
 * work finishes asynchronously, so every check goes through waitUntil, which drains the main
 * looper between polls. Each test starts from freshDatabase, which holds the state that the view
 * model and the alarm read.
 */
package ph.edu.ralmeza.cheapthrills.reminders

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ph.edu.ralmeza.cheapthrills.data.AppDatabase
import ph.edu.ralmeza.cheapthrills.data.CheckInEntity
import ph.edu.ralmeza.cheapthrills.data.ConsumerPersona
import ph.edu.ralmeza.cheapthrills.data.UserProfileEntity
import ph.edu.ralmeza.cheapthrills.freshDatabase
import ph.edu.ralmeza.cheapthrills.logic.moodForReminder
import ph.edu.ralmeza.cheapthrills.viewmodel.AppViewModel

@RunWith(AndroidJUnit4::class)
class ReminderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These getters re-fetch the shadow on every access instead of caching it.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        db = freshDatabase()
    }

    /**
     * Polls up to 150 times, about 3 seconds with the 20 ms sleeps, and runs any posted
     * main-thread work before each check. On timeout it returns false instead of throwing, so each
     * caller asserts the result.
     */
    private fun waitUntil(condition: () -> Boolean): Boolean {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun onboardingArmsTheDailyAlarmAndTheSwitchCancelsAndRearmsIt() {
        val vm = AppViewModel(app)
        vm.completeOnboarding("Ana", List(9) { 0 }, 1000.0, "Figure", 500.0)
        assertTrue(waitUntil { alarms.scheduledAlarms.isNotEmpty() })
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm()!!.interval)

        vm.setReminders(false)
        assertTrue(waitUntil { alarms.scheduledAlarms.isEmpty() })
        vm.setReminders(true)
        assertTrue(waitUntil { alarms.scheduledAlarms.isNotEmpty() })
        // Enabling twice must still leave a single alarm. The wait on the saved profile makes sure
        // the second call has finished before the count is checked.
        vm.setReminders(true)
        assertTrue(waitUntil { runBlocking { db.userProfileDao().getProfile().first()?.remindersEnabled } == true })
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    /**
     * Saves an onboarded profile and a check-in dated the given number of whole days back, then
     * schedules the reminder and fires the next alarm at once.
     */
    private fun fireAfterCheckInDaysAgo(days: Int) {
        runBlocking {
            db.userProfileDao().saveProfile(UserProfileEntity(hasCompletedOnboarding = true, weeklyBudget = 1000.0))
            db.checkInDao().insertCheckIn(
                CheckInEntity(score = 0, persona = ConsumerPersona.CHILL_GUY,
                    timestamp = System.currentTimeMillis() - days * 86_400_000L)
            )
        }
        ReminderScheduler.schedule(app)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
    }

    @Test
    fun alarmAfterThreeIdleDaysPostsTheWaitingReminder() {
        fireAfterCheckInDaysAgo(3)
        assertTrue(waitUntil { notifications.allNotifications.isNotEmpty() })
        val text = shadowOf(notifications.allNotifications.single()).contentText.toString()
        // The expected text is the mood's emoji, a space, then the reminder line.
        assertEquals("${moodForReminder(ReminderMood.WAITING).emoji} ${reminderLine(ReminderMood.WAITING)}", text)
    }

    @Test
    fun alarmWithActivityTodayPostsNothing() {
        fireAfterCheckInDaysAgo(0)
        // The condition is never true, so this just idles the looper for the full wait to let any
        // late notification arrive.
        waitUntil { false }
        assertTrue(notifications.allNotifications.isEmpty())
    }
}

