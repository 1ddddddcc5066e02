/*
 * Draws the home dashboard from the AppViewModel's state flows and shows a notification-permission
 * popup at most once per install. DashboardScreen collects six flows, passes their current values
 * to DashboardContent inside BbScreen, and overlays the popup while a saveable flag is set.
 * DashboardContent lays out the scrolling column and floats the first queued whisper above it.
 * PurchasesCard and StreakCard draw the two half-width tiles under the savings card. peso and
 * barColor format money and choose the budget bar colour.
 */
package ph.edu.ralmeza.cheapthrills.ui.dashboard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale
import ph.edu.ralmeza.cheapthrills.data.BudgetLevel
import ph.edu.ralmeza.cheapthrills.data.CheckInEntity
import ph.edu.ralmeza.cheapthrills.data.UserProfileEntity
import ph.edu.ralmeza.cheapthrills.logic.BugMessage
import ph.edu.ralmeza.cheapthrills.logic.dashboardMood
import ph.edu.ralmeza.cheapthrills.logic.dashboardTitle
import ph.edu.ralmeza.cheapthrills.logic.daysBetween
import ph.edu.ralmeza.cheapthrills.logic.levelLine
import ph.edu.ralmeza.cheapthrills.ui.bug.BugAvatar
import ph.edu.ralmeza.cheapthrills.ui.components.BbBackground
import ph.edu.ralmeza.cheapthrills.ui.components.BbButton
import ph.edu.ralmeza.cheapthrills.ui.components.BbButtonStyle
import ph.edu.ralmeza.cheapthrills.ui.components.BbProgressBar
import ph.edu.ralmeza.cheapthrills.ui.components.BbToggle
import ph.edu.ralmeza.cheapthrills.ui.components.BbWhisperHost
import ph.edu.ralmeza.cheapthrills.ui.components.BbScreen
import ph.edu.ralmeza.cheapthrills.ui.components.BbSizes
import ph.edu.ralmeza.cheapthrills.ui.components.BbPopup
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors
import ph.edu.ralmeza.cheapthrills.viewmodel.AppViewModel

/**
 * The popup reads and writes one boolean in this private preferences file; once
 * KEY_ASKED_NOTIFICATIONS is true the popup is not set up again.
 */
private const val PREFS = "boodlebee"
private const val KEY_ASKED_NOTIFICATIONS = "asked_notifications"
/**
 * Compared with daysBetween using >=, so a check-in 13 days old keeps the Check In button hidden
 * and one 14 days old shows it.
 */
private const val CHECK_IN_EVERY_DAYS = 14
/**
 * Both clip and border take this same shape, so each card's stroke follows its rounded, clipped
 * outline.
 */
internal val CardShape = RoundedCornerShape(22.dp)

/** ₱ amounts with two decimals, e.g. `₱1,240.00`. */
fun peso(amount: Double): String = "₱${"%,.2f".format(Locale.US, amount)}"

/** The budget-health bar fill colour for a given [BudgetLevel]. */
internal fun barColor(level: BudgetLevel): Color = when (level) {
    BudgetLevel.SAFE -> BbColors.Green
    BudgetLevel.NEUTRAL -> BbColors.Amber
    // WARY and WARNING share orange, so the bar colour alone cannot tell those two levels apart.
    BudgetLevel.WARY, BudgetLevel.WARNING -> BbColors.Orange
    BudgetLevel.CRITICAL -> BbColors.Alert
}

/**
 * Home dashboard.
 */
@Composable
fun DashboardScreen(
    vm: AppViewModel,
    onLogPurchase: () -> Unit,
    onHistory: () -> Unit,
    onRecap: () -> Unit,
    onCheckIn: () -> Unit,
) {
    // Each collectAsState recomposes this screen when its flow emits, and the fresh values are
    // passed down, so DashboardContent holds no copies of its own.
    val profile by vm.profile.collectAsState()
    val spentThisWeek by vm.spentThisWeek.collectAsState()
    val budgetLevel by vm.budgetLevel.collectAsState()
    val latestCheckIn by vm.latestCheckIn.collectAsState()
    val boughtThisMonth by vm.boughtThisMonth.collectAsState()
    val whispers by vm.whispers.collectAsState()

    // --- Notification priming --------------------------------------------------
    // Asks once per install whether notifications may be sent; once the user
    // answers, the flag in prefs keeps the popup hidden from then on.
    val context = LocalContext.current
    // remember keeps one preferences handle across recompositions instead of looking it up each
    // time.
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    // The launcher is registered on every composition, whatever the API level, and its result
    // callback ignores the outcome.
    val notificationPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { /* outcome is system-tracked; nothing for the app to store */ }

    /** True only when the app must ask before posting notifications (Android 13+). */
    fun needsNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED

    /** Opens the system notification-permission prompt (Android 13+). */
    fun requestNotificationPermission(
        launcher: ManagedActivityResultLauncher<String, Boolean>,
    ) {
        // Below Android 13 nothing is launched, so pressing Allow there only records the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // rememberSaveable keeps the flag across configuration changes, and its initial value is
    // computed only once. On Android 12 needsNotificationPermission is false, so the popup never
    // shows and the preference is never written.
    var showNotificationPrompt by rememberSaveable {
        mutableStateOf(
            needsNotificationPermission(context) &&
                !prefs.getBoolean(KEY_ASKED_NOTIFICATIONS, false),
        )
    }
    // All three popup actions call this, so dismissing or refusing counts as an answer just as
    // Allow does. apply() writes the flag in the background, while the state change hides the
    // popup at once.
    fun answerNotificationPrompt() {
        prefs.edit().putBoolean(KEY_ASKED_NOTIFICATIONS, true).apply()
        showNotificationPrompt = false
    }

    // No extra padding is applied, so DashboardContent starts from a plain Modifier.
    BbScreen(background = BbBackground.Dashboard) {
        DashboardContent(
            paddingModifier = Modifier,
            model = vm,
            profile = profile,
            spentThisWeek = spentThisWeek,
            budgetLevel = budgetLevel,
            latestCheckIn = latestCheckIn,
            boughtThisMonth = boughtThisMonth,
            whispers = whispers,
            onLogPurchase = onLogPurchase,
            onHistory = onHistory,
            onRecap = onRecap,
            onCheckIn = onCheckIn,
        )
    }

    // onPrimary saves the answer before it opens the system prompt, so the popup is gone whatever
    // the user then picks in the system dialog.
    if (showNotificationPrompt) {
        BbPopup(
            title = "",
            body = "Allow BoodleBee to send you notifications?",
            primaryText = "Allow",
            onPrimary = {
                answerNotificationPrompt()
                requestNotificationPermission(notificationPermission)
            },
            onDismissRequest = { answerNotificationPrompt() },
            icon = Icons.Filled.Notifications,
            iconImage = "bell_icon",
            secondaryText = "Don\u2019t allow",
            onSecondary = { answerNotificationPrompt() },
        )
    }
}

/**
 * The dashboard's content: greeting and persona, Bug, the week's budget, the savings goal, the
 * month's purchases beside the streak, the screen buttons and the reminder switch. The queued
 * whispers play one at a time over it.
 */
@Composable
internal fun BoxScope.DashboardContent(
    paddingModifier: Modifier,
    model: AppViewModel,
    profile: UserProfileEntity?,
    spentThisWeek: Double,
    budgetLevel: BudgetLevel,
    latestCheckIn: CheckInEntity?,
    boughtThisMonth: Int,
    whispers: List<BugMessage>,
    onLogPurchase: () -> Unit,
    onHistory: () -> Unit,
    onRecap: () -> Unit,
    onCheckIn: () -> Unit,
) {
    // Until the profile has loaded only the background shows.
    val p = profile ?: return
    // clip comes before background so the paper fill is rounded, and padding comes last so the
    // 16dp lies inside the stroke. The budget card and the savings card share this modifier.
    val cardModifier = Modifier.fillMaxWidth().clip(CardShape).background(BbColors.Paper)
        .border(BbSizes.Stroke, BbColors.Ink, CardShape).padding(16.dp)
    // Scroll is applied before the horizontal padding, so the whole width scrolls while the
    // content sits 30dp in from each side.
    Column(paddingModifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 30.dp)) {
        Spacer(Modifier.height(16.dp))
        Text("Hi, ${p.username}!", style = MaterialTheme.typography.displaySmall.copy(fontSize = 34.sp))
        // The persona title appears only once at least one check-in exists.
        latestCheckIn?.let { Text(it.persona.dashboardTitle(), style = MaterialTheme.typography.titleMedium) }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Bug's mood depends on both the budget level and the impulse-free streak.
            BugAvatar(dashboardMood(budgetLevel, p.impulseFreeStreakDays), size = 120.dp)
            Spacer(Modifier.width(12.dp))
            // overBudget uses a strict greater-than, so ₱500 spent of a ₱500 budget is not over
            // budget, but ₱500.01 is.
            Text(
                levelLine(budgetLevel, overBudget = spentThisWeek > p.weeklyBudget),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(12.dp))
        Column(cardModifier) {
            Text("This week", style = MaterialTheme.typography.titleSmall)
            Text("${peso(spentThisWeek)} of ${peso(p.weeklyBudget)}", style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold))
            // The fill ratio below divides spending by budget with no cap. ₱300 of ₱1,200 gives
            // 0.25f, and ₱1,500 of ₱1,200 gives 1.25f, which goes to BbProgressBar unchanged.
            Spacer(Modifier.height(8.dp))
            // A budget of 0 counts as fully used, as calculateBudgetLevel does.
            BbProgressBar(if (p.weeklyBudget > 0) (spentThisWeek / p.weeklyBudget).toFloat() else 1f, barColor(budgetLevel))
            Spacer(Modifier.height(6.dp))
            // The level's label is shown as text under the bar, next to its colour from barColor.
            Text(budgetLevel.label, style = MaterialTheme.typography.labelLarge)
        }
        Spacer(Modifier.height(12.dp))
        Column(cardModifier) {
            Text("Saving for ${p.savingsGoalName}", style = MaterialTheme.typography.titleSmall)
            Text("${peso(p.totalSaved)} of ${peso(p.savingsGoalAmount)}", style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(8.dp))
            // A goal amount of 0 shows an empty bar, while a weekly budget of 0 shows a full one.
            // ₱2,500 saved of ₱10,000 gives 0.25f.
            BbProgressBar(if (p.savingsGoalAmount > 0) (p.totalSaved / p.savingsGoalAmount).toFloat() else 0f, BbColors.Green)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Equal weights split the row into two tiles of the same width, with a 12dp gap
            // between them.
            PurchasesCard(boughtThisMonth, p.monthlyPurchaseLimit, Modifier.weight(1f))
            StreakCard(p.impulseFreeStreakDays, Modifier.weight(1f))
        }
        Spacer(Modifier.height(16.dp))
        BbButton("Log a Purchase", onLogPurchase, Modifier.fillMaxWidth(), style = BbButtonStyle.Black)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BbButton("History", onHistory, Modifier.weight(1f))
            BbButton("Recap", onRecap, Modifier.weight(1f))
        }
        // The check-in comes back once the latest one is CHECK_IN_EVERY_DAYS old.
        if (latestCheckIn == null ||
            daysBetween(latestCheckIn.timestamp, System.currentTimeMillis()) >= CHECK_IN_EVERY_DAYS
        ) {
            // A check-in 20 days old gives 20 >= 14, so this spacer and button appear. With no
            // check-in at all, the null test short-circuits and daysBetween is never called.
            Spacer(Modifier.height(12.dp))
            BbButton("Check In", onCheckIn, Modifier.fillMaxWidth(), style = BbButtonStyle.Yellow)
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Daily reminder", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The switch gets the stored flag, and each change goes to model.setReminders; this
            // code keeps no local copy of the switch state.
            BbToggle(p.remindersEnabled, { model.setReminders(it) })
        }
        Spacer(Modifier.height(24.dp))
    }
    // Only the head of the queue is passed, and it is null when the list is empty. It sits in the
    // BoxScope outside the Column, so it does not scroll with the content. When the whispers list
    // changes, its new first item is passed here.
    BbWhisperHost(whispers.firstOrNull(), { model.dismissWhisper() })
}

// --- Purchases (yellow) | Streak (white) --------------------------------------

/** Yellow card — "Purchases this month" with the count and the limit side by side. */
@Composable
internal fun PurchasesCard(purchases: Int, limit: Int, modifier: Modifier = Modifier) {
    // The fixed 131dp height matches StreakCard, so both tiles in the row are the same height
    // whatever their text.
    Column(
        modifier = modifier
            .height(131.dp)
            .clip(CardShape)
            .background(BbColors.Yellow)
            .border(BbSizes.Stroke, BbColors.Ink, CardShape)
            .padding(10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The explicit line break keeps the caption on two centred lines at any tile width.
        Text(
            "Purchases\nthis month:",
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            textAlign = TextAlign.Center,
        )
        Row(
            
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ){
            // Count and limit use the same 40sp style and are not compared, so a month over the
            // limit shows as it is, for example 7 of 5.
            Text("$purchases", style = MaterialTheme.typography.bodyLarge.copy(fontSize = 40.sp, fontWeight = FontWeight.Bold, lineHeight = 44.sp))
            Spacer(Modifier.width(8.dp))
            Text("of", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(8.dp))
            Text("$limit", style = MaterialTheme.typography.bodyLarge.copy(fontSize = 40.sp, fontWeight = FontWeight.Bold, lineHeight = 44.sp))
        }

    }
}

/** Ink-coloured card — streak count with a paper "Impulse-Free Streak" caption beneath. */
@Composable
internal fun StreakCard(streak: Int, modifier: Modifier = Modifier) {
    // Unlike the other cards this one has no border, only the ink fill, and its content is
    // left-aligned.
    Column(
        modifier = modifier
            .height(131.dp)
            .clip(CardShape)
            .background(BbColors.Ink)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // Bottom alignment together with the 8dp bottom padding on the unit word lowers "days"
        // toward the foot of the larger number.
        Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("$streak", color = BbColors.Paper, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 44.sp, fontWeight = FontWeight.Bold, lineHeight = 48.sp))
                Spacer(Modifier.width(6.dp))
                // Only a streak of exactly 1 is singular, so 0 reads "0 days".
                Text(
                    if (streak == 1) "day" else "days",
                    color = BbColors.Paper,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(bottom = 8.dp)
                )


        }


        // The caption sits under the number row inside the same vertically centred column.
        Text("Impulse-Free Streak", color = BbColors.Paper, style = MaterialTheme.typography.bodyMedium)
    }
}
