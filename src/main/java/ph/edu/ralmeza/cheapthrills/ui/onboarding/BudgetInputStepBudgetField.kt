/*
 * Text field for the weekly budget that shows the value held in the caller's MutableState and
 * writes each edit back into it after passing it through filterAmount.
 */
package ph.edu.ralmeza.cheapthrills.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import ph.edu.ralmeza.cheapthrills.ui.components.BbTextField

@Composable
internal fun BudgetInputStepBudgetField(budget: MutableState<String>) {
    BbTextField(
        value = budget.value,
        onValueChange = { raw -> budget.value = raw.filterAmount() },
        placeholder = "Input your current weekly budget.",
        keyboardType = KeyboardType.Decimal,
    )
}
