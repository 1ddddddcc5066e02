/*
 * Lays out the budget step of onboarding inside a column the caller provides: the bug avatar in
 * the given mood, the title, a fixed subtitle, then three labelled inputs for weekly budget,
 * savings goal name and goal amount. The caller creates and owns the three MutableState holders
 * and passes them straight through, so each field reads and writes the caller's state directly.
 */
package ph.edu.ralmeza.cheapthrills.ui.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ph.edu.ralmeza.cheapthrills.logic.BugMood
import ph.edu.ralmeza.cheapthrills.ui.bug.BugAvatar
import ph.edu.ralmeza.cheapthrills.ui.components.BbLabeledField

@Composable
internal fun ColumnScope.BudgetInputStepColumn(
    mood: BugMood,
    title: String,
    budget: MutableState<String>,
    goalName: MutableState<String>,
    goalAmount: MutableState<String>,
) {
    BugAvatar(mood = mood, size = 157.dp)
    Text(title, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
    Text(BUDGET_SUBTITLE, style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(32.dp))
    // Each label wraps one field composable, and each field gets the state object it both displays
    // and updates.
    BbLabeledField("Weekly Budget (Php)") { BudgetInputStepBudgetField(budget) }
    Spacer(Modifier.height(26.dp))
    BbLabeledField("Savings Goal") { BudgetInputStepGoalNameField(goalName) }
    Spacer(Modifier.height(26.dp))
    BbLabeledField("Goal Amount (Php)") { BudgetInputStepGoalAmountField(goalAmount) }
    Spacer(Modifier.height(16.dp))
}
