package ph.edu.ralmeza.cheapthrills.navigation

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import ph.edu.ralmeza.cheapthrills.logic.BugMood
import ph.edu.ralmeza.cheapthrills.logic.startOfWeek
import ph.edu.ralmeza.cheapthrills.ui.components.SplashScreen
import ph.edu.ralmeza.cheapthrills.ui.dashboard.DashboardScreen
import ph.edu.ralmeza.cheapthrills.ui.logging.LogPurchaseScreen
import ph.edu.ralmeza.cheapthrills.ui.onboarding.BudgetInputStep
import ph.edu.ralmeza.cheapthrills.ui.onboarding.CheckInScreen
import ph.edu.ralmeza.cheapthrills.ui.onboarding.OnboardingScreen
import ph.edu.ralmeza.cheapthrills.ui.recap.HistoryScreen
import ph.edu.ralmeza.cheapthrills.ui.recap.RecapScreen
import ph.edu.ralmeza.cheapthrills.viewmodel.AppViewModel

// weekly check-in gate: if the stored week is before this week's start, prompt again
private const val PREFS = "boodlebee"
private const val SPLASH_MS = 1000L
/**
 * A missing key reads as 0, which is before any week start, so a first launch counts as
 * unconfirmed.
 */
private const val KEY_CONFIRMED_WEEK = "confirmed_week"

// Double -> text-field string: whole amounts lose their ".0"
private fun Double.asInput(): String =
    if (this % 1.0 == 0.0) toLong().toString() else toString()

// shared confirmation: persist this week as checked-in (plain prefs, same as the gate reads) and let
// the gate open
private inline fun SharedPreferences.confirmWeek(
    week: Long,
    markConfirmed: () -> Unit,
) {
    // The gate reads prefs only once, when first composed, so markConfirmed must also flip the
    // in-memory flag for the gate to open now.
    edit().putLong(KEY_CONFIRMED_WEEK, week).apply()
    markConfirmed()
}

@Composable
fun AppNavigation(vm: AppViewModel) {
    val nav = rememberNavController()
    val onboardingDone by vm.onboardingDone.collectAsState()
    val profile by vm.profile.collectAsState()
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE) }
    // Computed once; if the app stays open past the week boundary, the check-in is not asked again
    // until the composition starts over.
    val thisWeek = remember { startOfWeek(System.currentTimeMillis()) }
    // confirmed when the stored week is not older than this week's start
    var weekConfirmed by remember { mutableStateOf(prefs.getLong(KEY_CONFIRMED_WEEK, 0L) >= thisWeek) }
    // rememberSaveable keeps the finished splash from showing again after a configuration change
    var splashDone by rememberSaveable { mutableStateOf(false) }
    // This restarts after a configuration change, but splashDone is already restored as true, so
    // the splash does not come back.
    LaunchedEffect(Unit) { delay(SPLASH_MS); splashDone = true }

    // splash until the onboarding state is known and the timer has run out
    if (onboardingDone == null || !splashDone) { SplashScreen(); return }

    // returning users confirm this week's budget, prefilled with the current numbers
    if (onboardingDone == true && !weekConfirmed) {
        val p = profile
        if (p == null) { SplashScreen(); return } // profile not loaded yet
        BudgetInputStep(
            title = "New Week!",
            mood = BugMood.CELEBRATING,
            buttonText = "Let’s go!",
            initialBudget = p.weeklyBudget.asInput(),
            initialGoalName = p.savingsGoalName,
            initialGoalAmount = p.savingsGoalAmount.asInput(),
        ) { w, g, a ->
            vm.updateBudget(w, g, a)
            prefs.confirmWeek(thisWeek) { weekConfirmed = true }
        }
        // Return so the NavHost is not composed behind the check-in.
        return
    }

    // Chosen from onboardingDone at this point only; the gate above guarantees a returning user
    // reaches here only after this week is confirmed.
    NavHost(nav, startDestination = if (onboardingDone == true) "dashboard" else "onboarding") {
        composable("onboarding") {
            OnboardingScreen { username, answers, weekly, goalName, goalAmt ->
                vm.completeOnboarding(username, answers, weekly, goalName, goalAmt)
                // new users satisfy the weekly check-in by entering this week's numbers, right here
                prefs.confirmWeek(thisWeek) { weekConfirmed = true }
                // Removing onboarding from the back stack makes Back on the dashboard leave the
                // app instead of reopening onboarding.
                nav.navigate("dashboard") { popUpTo("onboarding") { inclusive = true } }
            }
        }
        composable("checkin") { CheckInScreen(vm) { nav.popBackStack() } }
        composable("dashboard") {
            DashboardScreen(
                vm,
                onLogPurchase = { nav.navigate("log") },
                onHistory = { nav.navigate("history") },
                onRecap = { nav.navigate("recap") },
                onCheckIn = { nav.navigate("checkin") },
            )
        }
        composable("log") { LogPurchaseScreen(vm) { nav.popBackStack() } }
        composable("history") { HistoryScreen(vm) { nav.popBackStack() } }
        composable("recap") { RecapScreen(vm) { nav.popBackStack() } }
    }
}
