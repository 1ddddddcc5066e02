/*
 * Builds a Glance home-screen widget showing Bug's mood face and the impulse-free streak.
 * provideGlance loads one WidgetData snapshot. It then calls loadWidgetData again whenever Room
 * reports a change to user_profile, purchases or check_ins, and passes the latest snapshot to
 * WidgetContent. loadWidgetData picks the mood: a reminder mood after a day or more without a
 * purchase or check-in, otherwise the dashboard mood from budget level and streak. WidgetContent
 * draws the yellow card, an optional pattern, the streak text and BugFace, and opens MainActivity
 * on tap. Drawables are looked up by name, so missing art is skipped or replaced by an emoji.
 */
package ph.edu.ralmeza.cheapthrills.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ph.edu.ralmeza.cheapthrills.MainActivity
import ph.edu.ralmeza.cheapthrills.data.AppDatabase
import ph.edu.ralmeza.cheapthrills.data.calculateBudgetLevel
import ph.edu.ralmeza.cheapthrills.logic.BugMood
import ph.edu.ralmeza.cheapthrills.logic.dashboardMood
import ph.edu.ralmeza.cheapthrills.logic.daysBetween
import ph.edu.ralmeza.cheapthrills.logic.moodForReminder
import ph.edu.ralmeza.cheapthrills.logic.startOfWeek
import ph.edu.ralmeza.cheapthrills.logic.advanceStreak
import ph.edu.ralmeza.cheapthrills.reminders.reminderMoodFor
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors

/** Home-screen widget: Bug's mood and the impulse-free streak, read from the app database. */
class BugWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Loading before provideContent gives the first composition real data rather than an empty
        // placeholder.
        val initial = loadWidgetData(context)
        // A running session outlives updateAll, so the data is loaded again whenever a table that
        // it reads changes.
        val updates = AppDatabase.getInstance(context).invalidationTracker
            .createFlow("user_profile", "purchases", "check_ins")
            .map { loadWidgetData(context) }
        provideContent {
            // The preloaded snapshot is shown until the invalidation flow delivers a reloaded one,
            // and each later reload replaces it.
            val data by updates.collectAsState(initial)
            WidgetContent(context, data)
        }
    }
}

// Developer override for the days-since-activity count. Leave null for
// real behavior.
private val DEBUG_DAYS_OVERRIDE: Int? = null

/** Reads the widget state directly from the app database. */
internal suspend fun loadWidgetData(context: Context): WidgetData {
    val db = AppDatabase.getInstance(context)
    // first() takes a single emission of the profile flow instead of observing it; change tracking
    // comes from the invalidation flow in provideGlance.
    val profile = db.userProfileDao().getProfile().first()
    // With no profile or unfinished onboarding, the widget shows the not-ready state, which
    // WidgetContent renders as the "Open BoodleBee" prompt; the other fields keep their WidgetData
    // defaults.
    if (profile == null || !profile.hasCompletedOnboarding) {
        return WidgetData(false, BugMood.HAPPY)
    }

    val now = System.currentTimeMillis()

    // Sums purchases from the start of the current week; a null sum, meaning no purchases, becomes
    // 0.0.
    val spentSinceWeek = db.purchaseDao().getSpentSince(startOfWeek(now)).first() ?: 0.0
    val level = calculateBudgetLevel(spentSinceWeek, profile.weeklyBudget)
    // Missing timestamps default to 0L. If both are 0L, lastActivity is 0L, which means no
    // recorded activity.
    val lastPurchase = db.purchaseDao().getLastPurchaseTimestamp() ?: 0L
    val lastCheckIn = db.checkInDao().getLatestCheckIn().first()?.timestamp ?: 0L
    // Most recent activity: either a purchase or a check-in.
    val lastActivity = maxOf(lastPurchase, lastCheckIn)

    // Only the streak day count from advanceStreak is used here, computed against the same now as
    // every other value.
    val streak = advanceStreak(profile, now).impulseFreeStreakDays
    // A non-null override wins. With no recorded activity the count is 0, so no reminder mood
    // applies. Example: a last check-in three days ago gives 3.
    val daysSinceContact = DEBUG_DAYS_OVERRIDE
        ?: if (lastActivity == 0L) 0 else daysBetween(lastActivity, now)

    // After at least a day without activity, the reminder mood overrides the
    // budget mood; the day count is clamped to 7.
    val reminderMood = if (daysSinceContact >= 1) {
        // Example: 10 idle days is clamped to 7. If reminderMoodFor returns null for the count,
        // reminderMood stays null and the dashboard mood is used.
        reminderMoodFor(daysSinceContact.coerceAtMost(7))?.let(::moodForReminder)
    } else null

    val mood = reminderMood ?: dashboardMood(level, streak)

    // remaining goes negative once this week's spending exceeds weeklyBudget.
    return WidgetData(
        ready = true,
        mood = mood,
        streakDays = streak,
        levelLabel = level.label,
        remaining = profile.weeklyBudget - spentSinceWeek,
        weeklyBudget = profile.weeklyBudget,
        daysSinceContact = daysSinceContact
    )
}

// Widget palette.
private val YELLOW = BbColors.Yellow
private val INK = BbColors.Ink   // pure black: maximum label contrast

/**
 * The same INK is passed for both light and dark colors, so text stays black in either system
 * theme.
 */
private fun ink(size: TextUnit, bold: Boolean) = TextStyle(
    color = ColorProvider(INK, INK),
    fontSize = size,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
)

// Mood art resolved by name, so a missing asset falls back to the emoji.
@Composable
internal fun BugFace(context: Context, mood: BugMood) {
    // getIdentifier returns 0 when no drawable with that name exists, which selects the emoji
    // branch below.
    val resId = context.resources.getIdentifier(mood.artName, "drawable", context.packageName)
    Box(
        modifier = GlanceModifier.size(84.dp),
        contentAlignment = Alignment.Center
    ) {
        if (resId != 0) {
            Image(
                provider = ImageProvider(resId),
                contentDescription = "Bug is ${mood.label}",
                modifier = GlanceModifier.fillMaxSize()
            )
        } else {
            // Belt and braces: the text emoji if the art doesn't resolve.
            Text(text = mood.emoji, style = TextStyle(fontSize = 44.sp))
        }
    }
}

@Composable
internal fun WidgetContent(context: Context, data: WidgetData) {
    // Background pattern, resolved by name; skipped if missing.
    val patternId = context.resources.getIdentifier(
        "pattern_intro", "drawable", context.packageName
    )

    // The whole card is one tap target that launches MainActivity. Children are stacked in order,
    // so the pattern is drawn under the Row.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(YELLOW, YELLOW))
            .cornerRadius(24.dp)
            .clickable(actionStartActivity(Intent(context, MainActivity::class.java)))
    ) {
        if (patternId != 0) {
            Image(
                provider = ImageProvider(patternId),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Row(
            modifier = GlanceModifier.fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // defaultWeight lets the text column take whatever width remains after the 8dp spacer
            // and the 84dp face.
            Column(modifier = GlanceModifier.defaultWeight()) {
                if (!data.ready) {
                    Text("Open BoodleBee to meet Bug!", style = ink(15.sp, true))
                } else {
                    // Streak number with its unit label
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(data.streakDays.toString(), style = ink(40.sp, true))
                        Spacer(modifier = GlanceModifier.width(6.dp))
                        // Only exactly 1 uses the singular, so a zero streak reads "0 days".
                        Text(
                            if (data.streakDays == 1) "day" else "days",
                            style = ink(22.sp, true)
                        )
                    }
                    Text("Impulse-Free Streak", style = ink(12.sp, false))
                }
            }
            Spacer(modifier = GlanceModifier.width(8.dp))
            BugFace(context, data.mood)
        }
    }
}
