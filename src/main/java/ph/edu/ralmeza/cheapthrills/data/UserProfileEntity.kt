/*
 * Holds the user's onboarding state, budget, savings goal, purchase limit, streak and reminder
 * settings as one Room row.
 */
package ph.edu.ralmeza.cheapthrills.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is fixed at 0 by default, unlike purchases, so REPLACE saves overwrite the same row.
 */
@Entity(tableName = "user_profile")
data class UserProfileEntity(
    @PrimaryKey val id: Int = 0,
    val hasCompletedOnboarding: Boolean = false,
    val weeklyBudget: Double = 0.0,
    val totalSaved: Double = 0.0,
    val savingsGoalName: String = "",
    val savingsGoalAmount: Double = 0.0,
    val monthlyPurchaseLimit: Int = 3,
    val impulseFreeStreakDays: Int = 0,
    val lastStreakDate: Long = 0L,
    val lastRolloverWeekStart: Long = 0L,
    val remindersEnabled: Boolean = true,
    val username: String = ""
)
