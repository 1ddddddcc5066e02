/*
 * Name input for the name step that holds no state of its own: it shows the name passed in and
 * reports each edit through onNameChange, so the caller owns the text.
 */
package ph.edu.ralmeza.cheapthrills.ui.onboarding

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import ph.edu.ralmeza.cheapthrills.ui.components.BbTextField

@Composable
internal fun NameStepField(
    name: String,
    onNameChange: (String) -> Unit,
    canContinue: Boolean,
    onNext: () -> Unit,
) {
    // Pressing Done calls onNext only when canContinue is true and otherwise does nothing, so the
    // caller's check also guards submitting from the keyboard.
    BbTextField(
        value = name,
        onValueChange = onNameChange,
        placeholder = NAME_PLACEHOLDER,
        capitalization = KeyboardCapitalization.Words,
        imeAction = ImeAction.Done,
        keyboardActions = KeyboardActions(onDone = { if (canContinue) onNext() }),
    )
}
