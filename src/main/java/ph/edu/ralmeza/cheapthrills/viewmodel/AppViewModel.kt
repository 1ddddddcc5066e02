package ph.edu.ralmeza.cheapthrills.viewmodel

import android.app.Application
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ph.edu.ralmeza.cheapthrills.data.AppDatabase
import ph.edu.ralmeza.cheapthrills.data.BudgetLevel
import ph.edu.ralmeza.cheapthrills.data.CheckInEntity
import ph.edu.ralmeza.cheapthrills.data.PurchaseEntity
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome
import ph.edu.ralmeza.cheapthrills.data.TriggerCategory
import ph.edu.ralmeza.cheapthrills.data.UserProfileEntity
import ph.edu.ralmeza.cheapthrills.data.calculateBudgetLevel
import ph.edu.ralmeza.cheapthrills.data.calculateSurveyScore
import ph.edu.ralmeza.cheapthrills.data.classifyPersona
import ph.edu.ralmeza.cheapthrills.logic.BugMessage
import ph.edu.ralmeza.cheapthrills.logic.NudgeResult
import ph.edu.ralmeza.cheapthrills.logic.advanceStreak
import ph.edu.ralmeza.cheapthrills.logic.answerWhisper
import ph.edu.ralmeza.cheapthrills.logic.breakStreak
import ph.edu.ralmeza.cheapthrills.logic.evaluateNudge
import ph.edu.ralmeza.cheapthrills.logic.levelWhisper
import ph.edu.ralmeza.cheapthrills.logic.planToWhisper
import ph.edu.ralmeza.cheapthrills.logic.startOfDay
import ph.edu.ralmeza.cheapthrills.logic.startOfMonth
import ph.edu.ralmeza.cheapthrills.logic.startOfWeek
import ph.edu.ralmeza.cheapthrills.logic.streakEndedWhisper
import ph.edu.ralmeza.cheapthrills.logic.streakRevivedWhisper
import ph.edu.ralmeza.cheapthrills.reminders.ReminderScheduler
import ph.edu.ralmeza.cheapthrills.widget.BugWidget

/**
 * Single ViewModel that orchestrates the whole app:
 *  - exposes live StateFlows that the UI observes
 *  - performs writes (onboarding, check-in, purchases) and re-seeds the widget
 *  - runs the streak logic so savings/streaks stay accurate
 *
 * Uses AndroidViewModel so it can read the ApplicationContext needed for the
 * database, the reminders and the home-screen widget.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val db = AppDatabase.getInstance(app)
    private val purchaseDao = db.purchaseDao()
    private val checkInDao = db.checkInDao()
    private val profileDao = db.userProfileDao()

    // Start timestamps used for "this week/month" totals.
    private val weekStart = startOfWeek(System.currentTimeMillis())
    /**
     * Both window starts are fixed when the ViewModel is built. spentThisWeek and boughtThisMonth
     * stay keyed to that week and month for the ViewModel's lifetime, while previewNudge
     * recomputes its windows from the current time.
     */
    private val monthStart = startOfMonth(System.currentTimeMillis())

    /**
     * Transient Bug whispers queued for the UI to speak then dismiss. Most are
     * appended (shown one at a time); an answer whisper is pushed to the
     * FRONT so it appears immediately, even over older queued messages.
     */
    private val _whispers = MutableStateFlow<List<BugMessage>>(emptyList())
    val whispers: StateFlow<List<BugMessage>> = _whispers

    // ---------- Live observable state (subscribed via stateIn → StateFlow) ----------

    val profile: StateFlow<UserProfileEntity?> = profileDao.getProfile().asState(null)

    // null until the profile has loaded; true/false once known.
    val onboardingDone: StateFlow<Boolean?> = profileDao.getProfile()
        .map { it != null && it.hasCompletedOnboarding }
        .asState(null)

    val latestCheckIn: StateFlow<CheckInEntity?> = checkInDao.getLatestCheckIn().asState(null)

    val checkIns: StateFlow<List<CheckInEntity>> = checkInDao.getAllCheckIns().asState(emptyList())

    val purchases: StateFlow<List<PurchaseEntity>> = purchaseDao.getAllPurchases().asState(emptyList())

    /** Money spent since the start of the current week (for the weekly meter). */
    val spentThisWeek: StateFlow<Double> = purchaseDao.getSpentSince(weekStart).map { it ?: 0.0 }.asState(0.0)

    /** Count of "Bought" items logged this month. */
    val boughtThisMonth: StateFlow<Int> = purchaseDao.getBoughtCountSince(monthStart).asState(0)

    /**
     * Current escalation level derived from this week's spending vs the
     * user's weekly budget. SAFE before a profile exists.
     */
    val budgetLevel: StateFlow<BudgetLevel> = combine(spentThisWeek, profile) { spent, p ->
        if (p == null) BudgetLevel.SAFE
        else calculateBudgetLevel(spent, p.weeklyBudget)
    }.asState(BudgetLevel.SAFE)

    // ---------- Streak normalization (runs on init) ----------

    init {
        viewModelScope.launch {
            // With no profile yet there is nothing to normalize, so reminders and the widget are
            // left untouched.
            val current = profileDao.getProfile().first() ?: return@launch
            val now = System.currentTimeMillis()

            // The streak is advanced before the rollover, and both results go out in one save
            // below.
            val normalized = advanceStreak(current, now)

            // Auto-save: log budget left over at week end to total savings.
            // Checked on every app open so we catch week rollovers even if the
            // user was away.
            val withRollover = applyWeeklyRollover(normalized, now)

            profileDao.saveProfile(withRollover)
            // Whisper a comeback line when a broken streak is re-seeded at ≥1 day.
            if (current.hasCompletedOnboarding &&
                current.impulseFreeStreakDays == 0 &&
                withRollover.impulseFreeStreakDays > 0
            ) {
                pushWhisper(streakRevivedWhisper())
            }
            // Keep the daily check-in reminder armed, but only after onboarding.
            if (withRollover.hasCompletedOnboarding && withRollover.remindersEnabled) {
                ReminderScheduler.schedule(getApplication())
            }
            refreshWidget()
        }
    }

    // ---------- Mutations ----------

    /**
     * End-of-onboarding flow:
     *   1. Compute survey score and classify persona.
     *   2. Insert the initial CheckInEntity so the user has an active persona.
     *   3. Save the profile with hasCompletedOnboarding = true.
     * Daily check-ins use [submitCheckIn] instead.
     */
    fun completeOnboarding(
        username: String,
        answers: List<Int>,
        weeklyBudget: Double,
        goalName: String,
        goalAmount: Double
    ) = viewModelScope.launch {
        val now = System.currentTimeMillis()
        val score = calculateSurveyScore(answers)
        val persona = classifyPersona(score)

        // 1. Record the initial persona check-in.
        checkInDao.insertCheckIn(
            CheckInEntity(
                score = score,
                persona = persona,
                timestamp = now
            )
        )

        // 2. Record first-run flag and budget setup.
        val today = startOfDay(now)
        val thisWeek = startOfWeek(now)
        profileDao.saveProfile(
            UserProfileEntity(
                hasCompletedOnboarding = true,
                weeklyBudget = weeklyBudget,
                savingsGoalName = goalName,
                savingsGoalAmount = goalAmount,
                lastStreakDate = today,
                lastRolloverWeekStart = thisWeek,
                username = username
            )
        )
        ReminderScheduler.schedule(getApplication())
        refreshWidget()
    }

    /**
     * Updates the weekly budget and goal.
     * Does not touch persona, streaks, or onboarding flags.
     */
    fun updateBudget(weeklyBudget: Double, goalName: String, goalAmount: Double) =
        viewModelScope.launch {
            val current = profileDao.getProfile().first()
            // With no profile the budget change is dropped, though the widget is still refreshed.
            if (current != null) {
                profileDao.saveProfile(
                    current.copy(
                        weeklyBudget = weeklyBudget,
                        savingsGoalName = goalName,
                        savingsGoalAmount = goalAmount
                    )
                )
            }
            refreshWidget()
        }

    /** Turns the daily check-in reminder on/off and (dis)arms its alarm. */
    fun setReminders(enabled: Boolean) = viewModelScope.launch {
        val current = profileDao.getProfile().first()
        // The alarm is armed or cancelled even when no profile exists to record the setting.
        if (current != null) profileDao.saveProfile(current.copy(remindersEnabled = enabled))
        if (enabled) ReminderScheduler.schedule(getApplication())
        else ReminderScheduler.cancel(getApplication())
    }

    /** Daily check-in. Records a new persona check-in only. */
    fun submitCheckIn(answers: List<Int>) = viewModelScope.launch {
        val score = calculateSurveyScore(answers)
        val persona = classifyPersona(score)
        checkInDao.insertCheckIn(
            CheckInEntity(
                score = score,
                persona = persona,
                timestamp = System.currentTimeMillis()
            )
        )
        refreshWidget()
    }

    /**
     * Evaluate (without saving) a prospective purchase. Mirrors the inputs
     * [logPurchase] derives — the month series count window, this week's spend,
     * and this month's bought count — so the preview matches what gets saved.
     */
    suspend fun previewNudge(
        price: Double,
        seriesName: String?
    ): NudgeResult {
        val profile = profileDao.getProfile().first()
            ?: throw IllegalStateException("Complete onboarding first")

        val now = System.currentTimeMillis()
        // A blank or whitespace-only series name counts as no series, giving a series count of 0
        // and isSeriesRelated false.
        val cleanSeries = seriesName?.trim()?.takeIf { it.isNotEmpty() }

        // Series purchases are counted from the start of the current month, not the week.
        val seriesCountBefore = if (cleanSeries == null) 0
        else purchaseDao.getSeriesPurchaseCount(cleanSeries, startOfMonth(now))
        val spentBefore = purchaseDao.getSpentSince(startOfWeek(now)).first() ?: 0.0

        return evaluateNudge(
            spentBefore,
            profile.weeklyBudget,
            price,
            cleanSeries != null,
            seriesCountBefore,
            purchaseDao.getBoughtCountSince(startOfMonth(now)).first(),
            profile.monthlyPurchaseLimit
        )
    }

    /**
     * Saves a purchase together with its nudge results, updates the streak,
     * queues Bug whispers, refreshes the widget and finally reports the new
     * purchase id and nudge result to [onLogged].
     *
     * A bought, over-budget purchase breaks the streak; anything else advances it.
     */
    fun logPurchase(
        itemName: String,
        seriesName: String?,
        price: Double,
        trigger: TriggerCategory,
        outcome: PurchaseOutcome,
        showLevelWhisper: Boolean = true,
        onLogged: (Int, NudgeResult) -> Unit = { _, _ -> }
    ) = viewModelScope.launch {
        val now = System.currentTimeMillis()
        val cleanSeries = seriesName?.trim()?.takeIf { it.isNotEmpty() }

        // Single shared calculation path — the screen previews the same
        // result before the user commits, so the warning they see is exact.
        val nudge = previewNudge(price, cleanSeries)

        // The nudge was computed before this insert, so its spend and counts exclude the purchase
        // being saved.
        val purchaseId = purchaseDao.insertPurchase(
            PurchaseEntity(
                itemName = itemName,
                isBlindBox = cleanSeries != null,
                seriesName = cleanSeries,
                price = price,
                triggerCategory = trigger,
                outcome = outcome,
                seriesPurchaseCount = nudge.seriesPurchaseNumber,
                budgetLevelAtPurchase = nudge.levelAfterPurchase.ordinal + 1,
                timestamp = now
            )
        ).toInt()

        // The profile is re-read after the insert. If it is missing, the purchase stays saved but
        // the streak and whispers are skipped.
        val current = profileDao.getProfile().first()
        if (current != null) {
            // Only a bought purchase that goes over budget breaks the streak. A planned
            // over-budget item still advances it.
            val brokeStreak = outcome == PurchaseOutcome.BOUGHT && nudge.overBudget
            val updated = if (brokeStreak) breakStreak(current, now) else advanceStreak(current, now)
            profileDao.saveProfile(updated)
            if (outcome == PurchaseOutcome.BOUGHT) {
                if (showLevelWhisper) {
                    levelWhisper(nudge)?.let { pushWhisper(it) }
                }
                // The streak-ended line plays only when there was a streak to lose.
                if (brokeStreak && current.impulseFreeStreakDays > 0) {
                    pushWhisper(streakEndedWhisper())
                }
            } else {
                pushWhisper(planToWhisper())
            }
            // A reset streak is never also greeted as revived, because this requires that the
            // streak was not broken.
            if (!brokeStreak && current.impulseFreeStreakDays == 0 && updated.impulseFreeStreakDays > 0) {
                // Streak just started from zero; welcome back.
                pushWhisper(streakRevivedWhisper())
            }
        }

        refreshWidget()
        // The callback runs last, after the profile, whispers and widget have all been updated.
        onLogged(purchaseId, nudge)
    }

    fun deletePurchase(p: PurchaseEntity) = viewModelScope.launch {
        purchaseDao.deletePurchase(p)
        refreshWidget()
    }

    /** Pops the current Bug whisper once the UI has finished speaking it. */
    fun dismissWhisper() = _whispers.update { it.drop(1) }

    /**
     * Persists the user's "Did you get what you wanted?" answer on a purchase
     * and immediately speaks a Got-It / Not-Yet Bug line.
     */
    fun saveGotWhatWanted(purchaseId: Int, got: Boolean) {
        // Show the Bug's reflection at once; persist in the background.
        pushWhisper(answerWhisper(got), front = true)
        viewModelScope.launch { purchaseDao.setGotWhatWanted(purchaseId, got) }
    }

    /**
     * Auto-save: when the week has rolled over, log any unspent
     * budget from the completed week into totalSaved. Runs once per week
     * (keyed by lastRolloverWeekStart) so it never double-counts.
     */
    private suspend fun applyWeeklyRollover(
        p: UserProfileEntity,
        now: Long
    ): UserProfileEntity {
        val currentWeekStart = startOfWeek(now)
        // The profile comes back unchanged before onboarding, or when this week's rollover was
        // already applied. This guard is what stops repeated app opens in the same week from
        // adding savings twice.
        if (!p.hasCompletedOnboarding || p.lastRolloverWeekStart >= currentWeekStart) return p

        // First rollover after onboarding — anchor the week, nothing to audit yet.
        if (p.lastRolloverWeekStart == 0L) {
            // A zero week start means the profile was never anchored, so there is no completed
            // week to measure. completeOnboarding already sets this field, so this branch only
            // catches profiles saved without it.
            return p.copy(lastRolloverWeekStart = currentWeekStart)
        }

        // Spending in the week that just ended; BETWEEN includes its end, so that stops 1 ms before
        // this week starts.
        val prevWeekStart = startOfWeek(currentWeekStart - 1L)
        // Only the single week just ended is audited. Earlier weeks the user skipped entirely add
        // nothing to totalSaved.
        val spentLastWeek = purchaseDao.getSpentBetween(prevWeekStart, currentWeekStart - 1) ?: 0.0
        // Overspending never subtracts from savings. With a budget of 1000, spending 700 saves
        // 300, while spending 1200 saves 0 rather than -200.
        val savedAmount = (p.weeklyBudget - spentLastWeek).coerceAtLeast(0.0)

        return p.copy(
            totalSaved = p.totalSaved + savedAmount,
            lastRolloverWeekStart = currentWeekStart
        )
    }

    /**
     * The upstream stays collected for 5 seconds after the last subscriber leaves, so a brief gap
     * in observers does not restart the database query.
     */
    private fun <T> Flow<T>.asState(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)

    /**
     * Appends (or, when [front], prepends) a Bug whisper for the UI to speak.
     * A front whisper is heard immediately, even over older queued messages;
     * others append and play in order.
     */
    private fun pushWhisper(message: BugMessage, front: Boolean = false) {
        // A front whisper becomes the head of the queue, which is the one dismissWhisper drops
        // next.
        _whispers.update { if (front) listOf(message) + it else it + message }
    }

    private suspend fun refreshWidget() {
        // updateAll refreshes every placed BugWidget.
        BugWidget().updateAll(getApplication<Application>())
    }
}
