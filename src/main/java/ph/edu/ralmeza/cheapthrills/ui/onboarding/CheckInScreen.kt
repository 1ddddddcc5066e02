/*
 * Runs the persona survey one question at a time, storing answers as a saved string whose length
 * is the current question index. The final answer is submitted through the view model once. After
 * that, the persona is recomputed locally from the same answers and shown.
 */
package ph.edu.ralmeza.cheapthrills.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import ph.edu.ralmeza.cheapthrills.data.ONBOARDING_SURVEY_QUESTIONS
import ph.edu.ralmeza.cheapthrills.data.calculateSurveyScore
import ph.edu.ralmeza.cheapthrills.data.classifyPersona
import ph.edu.ralmeza.cheapthrills.viewmodel.AppViewModel

/** Persona survey + result. */
@Composable
fun CheckInScreen(vm: AppViewModel, onDone: () -> Unit) {
    val size = ONBOARDING_SURVEY_QUESTIONS.size
    // rememberSaveable keeps this string across configuration changes, so survey progress survives
    // recreation.
    var answers    by rememberSaveable { mutableStateOf("") }   // digits "2134..."
    var submitting by rememberSaveable { mutableStateOf(false) }

    // Snap back through answered questions instead of leaving the survey.
    BackHandler(enabled = answers.isNotEmpty() && !submitting) {
        // Dropping one character steps back exactly one question.
        answers = answers.dropLast(1)
    }

    if (answers.length < size) {
        SurveyStep(
            questionIndex = answers.length,
            total = size,
            onAnswer = { idx ->
                if (answers.length < size) {
                    answers += idx
                    // The submitting flag stops a second submit and also turns off the back
                    // handler once the answers are sent.
                    if (answers.length == size && !submitting) { // last answer → submit once
                        submitting = true
                        vm.submitCheckIn(answers.toAnswerList())
                    }
                }
            },
        )
    } else {
        // With an empty question list, this branch shows at once.
        val persona = classifyPersona(calculateSurveyScore(answers.toAnswerList()))
        PersonaResultStep(persona = persona, onNext = onDone)
    }
}
