/*
 * Goal amount text field that passes each edit through filterAmount before storing it in the
 * caller's state. It uses a decimal keyboard whose action key is set to Done, since it is the last
 * input on the budget step.
 */
package ph.edu.ralmeza.cheapthrills.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import ph.edu.ralmeza.cheapthrills.ui.components.BbTextField

@Composable
internal fun BudgetInputStepGoalAmountField(goalAmount: MutableState<String>) {
    BbTextField(
        value = goalAmount.value,
        onValueChange = { raw -> goalAmount.value = raw.filterAmount() },
        placeholder = "Your goal is to save up to this amount!",
        keyboardType = KeyboardType.Decimal,
        imeAction = ImeAction.Done,
    )
}
