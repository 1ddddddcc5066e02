/*
 * Savings goal name field that writes edits into the caller's state and asks the keyboard to
 * capitalise sentences.
 */
package ph.edu.ralmeza.cheapthrills.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardCapitalization
import ph.edu.ralmeza.cheapthrills.ui.components.BbTextField

@Composable
internal fun BudgetInputStepGoalNameField(goalName: MutableState<String>) {
    // take(40) keeps the first 40 characters, so pasting a 50-character name stores its first 40
    // and silently drops the last 10.
    BbTextField(
        value = goalName.value,
        // Goal names are capped at 40 characters.
        onValueChange = { value -> goalName.value = value.take(40) },
        placeholder = "Are you saving up for a concert ticket? Input here!",
        capitalization = KeyboardCapitalization.Sentences,
    )
}
