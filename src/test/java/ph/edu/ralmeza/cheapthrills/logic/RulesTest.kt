/*
 * Tests the pure rules directly, with no database or Android components. Each case sits on a
 * branch or a boundary: the survey score, persona bands, budget levels, nudge tiers, streaks,
 * warning and popup titles, moods, date helpers and recaps. Times are built with at, so every date
 * expectation follows the JVM's default time zone.
 */
package ph.edu.ralmeza.cheapthrills.logic

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ph.edu.ralmeza.cheapthrills.data.BudgetLevel
import ph.edu.ralmeza.cheapthrills.data.BudgetLevel.*
import ph.edu.ralmeza.cheapthrills.data.ConsumerPersona.*
import ph.edu.ralmeza.cheapthrills.data.PurchaseEntity
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome.BOUGHT
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome.PLAN_TO
import ph.edu.ralmeza.cheapthrills.data.TriggerCategory
import ph.edu.ralmeza.cheapthrills.data.TriggerCategory.*
import ph.edu.ralmeza.cheapthrills.data.UserProfileEntity
import ph.edu.ralmeza.cheapthrills.data.calculateBudgetLevel
import ph.edu.ralmeza.cheapthrills.data.calculateSurveyScore
import ph.edu.ralmeza.cheapthrills.data.classifyPersona
import ph.edu.ralmeza.cheapthrills.logic.NudgeTier.NONE
import ph.edu.ralmeza.cheapthrills.logic.NudgeTier.SOFT
import ph.edu.ralmeza.cheapthrills.logic.NudgeTier.STRONG
import ph.edu.ralmeza.cheapthrills.reminders.ReminderMood
import ph.edu.ralmeza.cheapthrills.reminders.reminderMoodFor

/** The pure rules behind the journeys, one case per branch or boundary. */
class RulesTest {
    /**
     * clear() zeroes every field, including seconds and milliseconds, so two equal dates compare
     * equal. The month is 1-based here and is shifted to Calendar's 0-based month.
     */
    private fun at(y: Int, m: Int, d: Int, h: Int = 0) =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, 0) }.timeInMillis

    @Test fun surveyScore() {
        // Exactly nine answers are required; eight throws IllegalArgumentException.
        assertEquals(9, calculateSurveyScore(List(9) { 1 }))
        assertThrows(IllegalArgumentException::class.java) { calculateSurveyScore(List(8) { 1 }) }
    }

    /**
     * The bands are 0 for CHILL_GUY, 1–2 for SOMETIMES, 3–7 for KINDA_COOKED and 8 or more for
     * LOST_IN_SAUCE.
     */
    @Test fun persona() = assertEquals(
        listOf(CHILL_GUY, SOMETIMES, SOMETIMES, KINDA_COOKED, KINDA_COOKED, LOST_IN_SAUCE),
        listOf(0, 1, 2, 3, 7, 8).map(::classifyPersona)
    )

    /**
     * Each upper bound is inclusive: 30% is still SAFE, 90% is still WARNING, and 91% is CRITICAL.
     * A zero budget is CRITICAL even with nothing spent.
     */
    @Test fun budgetLevelInclusiveBounds() {
        assertEquals(
            listOf(SAFE, NEUTRAL, WARY, WARNING, CRITICAL),
            listOf(30.0, 50.0, 70.0, 90.0, 91.0).map { calculateBudgetLevel(it, 100.0) }
        )
        assertEquals(CRITICAL, calculateBudgetLevel(0.0, 0.0))
    }

    @Test fun nudgeTiers() {
        // The price is always 100 and the last argument is 3. A null series means the item is not
        // in a series.
        fun n(spent: Double, series: Int?, month: Int = 0, budget: Double = 1000.0) =
            evaluateNudge(spent, budget, 100.0, series != null, series ?: 0, month, 3)
        // When the item is not in a series, the purchase number is 0 whatever count is passed.
        assertEquals(0, evaluateNudge(0.0, 1000.0, 100.0, false, 4, 0, 3).seriesPurchaseNumber)
        // The purchase number is the earlier count plus one: the 1st gives NONE, the 2nd SOFT and
        // the 3rd STRONG.
        n(0.0, 0).run { assertEquals(1 to NONE, seriesPurchaseNumber to tier) }
        n(0.0, 1).run { assertEquals(2 to SOFT, seriesPurchaseNumber to tier) }
        n(0.0, 2).run { assertEquals(3 to STRONG, seriesPurchaseNumber to tier) }
        // 700 spent plus the 100 price is 80% of 1000, which gives SOFT.
        assertEquals(SOFT, n(700.0, null).tier)
        // 900+100 is exactly 100% of the budget. That gives the CRITICAL tier, but overBudget
        // stays false because spending equal to the budget is not over it.
        n(900.0, 2).run { assertEquals(listOf(NudgeTier.CRITICAL, false, 100), listOf(tier, overBudget, percentAfter)) }
        n(0.0, null, month = 1).run { assertEquals(false to NONE, monthlyLimitReached to tier) }
        // With the last argument 3, two earlier purchases this month already count as reaching the
        // limit, while one does not.
        n(0.0, null, month = 2).run { assertEquals(true to SOFT, monthlyLimitReached to tier) }
        // The STRONG tier from the series wins over the SOFT tier from the monthly limit.
        assertEquals(STRONG, n(0.0, 2, month = 2).tier)
        // A zero budget reports 100% instead of dividing by zero.
        assertEquals(100, n(0.0, null, budget = 0.0).percentAfter)
    }

    /**
     * now is 15:00 on Jan 13. With no earlier date, the day count stays at 4 and the date is set
     * to that midnight. A second call on the same day changes nothing. From Jan 10 the streak
     * gains three days, 4+3=7. Breaking the streak resets the count to 0 but still stamps today.
     */
    @Test fun streaks() {
        val p = UserProfileEntity(impulseFreeStreakDays = 4)
        val now = at(2024, 1, 13, 15)
        assertEquals(p.copy(lastStreakDate = at(2024, 1, 13)), advanceStreak(p, now))
        val today = p.copy(lastStreakDate = at(2024, 1, 13))
        assertEquals(today, advanceStreak(today, now))
        val gap = advanceStreak(p.copy(lastStreakDate = at(2024, 1, 10)), now)
        assertEquals(7 to at(2024, 1, 13), gap.impulseFreeStreakDays to gap.lastStreakDate)
        assertEquals(p.copy(impulseFreeStreakDays = 0, lastStreakDate = at(2024, 1, 13)), breakStreak(p, now))
    }

    /**
     * The rows run from most to least urgent, and each row differs from nearby rows in one or two
     * arguments. The "$n" message names the failing input.
     */
    @Test fun typingWarningPriority() = listOf(
        NudgeResult(NONE, CRITICAL, 2, true, true) to "Don’t even think about it!",
        NudgeResult(NONE, CRITICAL, 3, false, true) to "Isn’t this a bit much?",
        NudgeResult(NONE, CRITICAL, 2, false, true) to "Are you sure?",
        NudgeResult(NONE, CRITICAL, 0, true, true) to "You’ve reached your limit!",
        NudgeResult(NONE, CRITICAL, 1, true, false) to "You’re going out of budget!",
        NudgeResult(NONE, CRITICAL, 0, false, false) to "Agh! We won’t have savings anymore!",
        NudgeResult(NONE, WARNING, 0, false, false) to "But.. this is most of your budget…",
        NudgeResult(NONE, WARY, 0, false, false) to "Let us decide carefully!",
        NudgeResult(NONE, NEUTRAL, 0, false, false) to null
    ).forEach { (n, title) -> assertEquals("$n", title, typingWarning(n)?.title) }

    /**
     * The popup has fewer titles than the typing warning. WARY returns null here even with the
     * third argument at 3.
     */
    @Test fun boughtPopupPriority() = listOf(
        NudgeResult(NONE, CRITICAL, 2, true, true) to "Don’t even think about it!",
        NudgeResult(NONE, CRITICAL, 3, false, true) to "You’ve reached your limit!",
        NudgeResult(NONE, CRITICAL, 1, true, false) to "Agh! We won’t have savings anymore!",
        NudgeResult(NONE, WARNING, 2, false, false) to "But.. this is most of your budget…",
        NudgeResult(NONE, WARY, 3, false, false) to null
    ).forEach { (n, title) -> assertEquals("$n", title, boughtPopup(n)?.title) }

    /**
     * BudgetLevel entries are mapped in declaration order. WARNING and CRITICAL have no whisper.
     */
    @Test fun levelWhisperNullForWarningAndCritical() = assertEquals(
        listOf(BugMood.HAPPY, BugMood.CALM, BugMood.TIRED, null, null),
        BudgetLevel.entries.map { levelWhisper(NudgeResult(NONE, it, 0, false, false))?.mood }
    )

    /**
     * A 7-day streak turns SAFE and NEUTRAL into CELEBRATING and leaves the worse levels alone. A
     * 6-day streak is not enough.
     */
    @Test fun dashboardStreakOverridesOnlySafeAndNeutral() {
        assertEquals(
            listOf(BugMood.CELEBRATING, BugMood.CELEBRATING, BugMood.TIRED, BugMood.WORRIED, BugMood.PANICKED),
            BudgetLevel.entries.map { dashboardMood(it, 7) }
        )
        assertEquals(BugMood.HAPPY, dashboardMood(SAFE, 6))
    }

    /**
     * The tier decides the mood ahead of the level: CRITICAL gives PANICKED even though overBudget
     * is false.
     */
    @Test fun moodForNudgeCriticalFirst() = assertEquals(
        listOf(BugMood.PANICKED, BugMood.PLEADING, BugMood.RELUCTANT, BugMood.TIRED),
        listOf(
            NudgeResult(NudgeTier.CRITICAL, CRITICAL, 3, true, false), NudgeResult(STRONG, WARNING, 3, false, false),
            NudgeResult(SOFT, SAFE, 2, false, false), NudgeResult(NONE, WARY, 0, false, false)
        ).map(::moodForNudge)
    )

    /**
     * 0 idle days gives no reminder. The expected moods step up at 1, 3, 5 and 7 days.
     */
    @Test fun reminderMoodSteps() = assertEquals(
        listOf(null, ReminderMood.GENTLE, ReminderMood.WAITING, ReminderMood.GRUMPY, ReminderMood.SAD),
        listOf(0, 1, 3, 5, 7).map(::reminderMoodFor)
    )

    /**
     * 16 June 2024 is a Sunday and maps back to Monday 10 June, and a Monday maps to itself.
     * daysBetween counts calendar dates, so 23:00 to 01:00 the next day is 1, and the reverse
     * order is -1.
     */
    @Test fun dates() {
        assertEquals(at(2024, 6, 10), startOfWeek(at(2024, 6, 16, 15)))
        assertEquals(at(2024, 6, 10), startOfWeek(at(2024, 6, 10, 15)))
        assertEquals(at(2024, 6, 1), startOfMonth(at(2024, 6, 16, 15)))
        assertEquals(1, daysBetween(at(2024, 1, 1, 23), at(2024, 1, 2, 1)))
        assertEquals(-1, daysBetween(at(2024, 1, 2, 1), at(2024, 1, 1, 23)))
    }

    /**
     * now is 15 June 2024. 30 June 2023 falls outside the window, while 1 July 2023 falls inside
     * it. Months come newest first, and months with no purchases are left out. June holds two FOMO
     * rows and one DESIGN row, which round to 67 and 33.
     */
    @Test fun recaps() {
        fun p(t: Long, tc: TriggerCategory, price: Double = 10.0, o: PurchaseOutcome = BOUGHT) = PurchaseEntity(
            itemName = "x", isBlindBox = true, price = price, triggerCategory = tc, outcome = o, timestamp = t)
        val now = at(2024, 6, 15, 12)
        val months = buildMonthRecaps(listOf(
            p(at(2023, 6, 30, 23), FOMO), p(at(2024, 6, 2), DESIGN), p(at(2023, 7, 1), FOMO),
            p(at(2024, 3, 5), FOMO), p(at(2024, 6, 3), FOMO), p(at(2024, 6, 14), FOMO)
        ), now)
        assertEquals(listOf(at(2024, 6, 1), at(2024, 3, 1), at(2023, 7, 1)), months.map { it.periodStart })
        assertEquals(listOf(FOMO to 67, DESIGN to 33), months[0].triggerShare)

        // The year starts on 1 Jan 2024, so the Dec 31 row is excluded. Spent counts only the
        // bought rows, 100+50=150, and leaves out the planned 999. The planned COPING row still
        // counts toward the trigger shares, which gives three shares of 33.
        val year = buildYearRecap(listOf(
            p(at(2023, 12, 31, 23), REWARD, 1000.0), p(at(2024, 1, 1), FOMO, 100.0),
            p(at(2024, 2, 1), DESIGN, 50.0), p(at(2024, 3, 1), COPING, 999.0, PLAN_TO)
        ), now)
        year.run { assertEquals(listOf(at(2024, 1, 1), 150.0, 2, 1), listOf(periodStart, spent, boughtCount, plannedCount)) }
        assertEquals(listOf(33, 33, 33), year.triggerShare.map { it.second })
    }
}
