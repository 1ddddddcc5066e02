/*
 * Runs first-time onboarding as a five-step flow kept in saveable state: intro, name entry, a
 * survey, a persona result and a budget form. OnboardingScreen owns the step, the name and the
 * survey answers. Each step composable receives only values and callbacks, and moves the flow
 * forward by setting step. Survey answers build up one digit per question; once their count equals
 * the number of questions, the result step scores them and classifies a persona. The budget step
 * keeps its own fields and hands the parsed amounts back, so onFinish gets the trimmed name, the
 * answers, the budget and the goal.
 */
package ph.edu.ralmeza.cheapthrills.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ph.edu.ralmeza.cheapthrills.data.ConsumerPersona
import ph.edu.ralmeza.cheapthrills.data.ONBOARDING_SURVEY_QUESTIONS
import ph.edu.ralmeza.cheapthrills.data.calculateSurveyScore
import ph.edu.ralmeza.cheapthrills.data.classifyPersona
import ph.edu.ralmeza.cheapthrills.logic.BugMood
import ph.edu.ralmeza.cheapthrills.ui.bug.BugAvatar
import ph.edu.ralmeza.cheapthrills.ui.components.BbBackground
import ph.edu.ralmeza.cheapthrills.ui.components.BbButton
import ph.edu.ralmeza.cheapthrills.ui.components.BbCtaColumn
import ph.edu.ralmeza.cheapthrills.ui.components.BbLabeledField
import ph.edu.ralmeza.cheapthrills.ui.components.BbScreen
import ph.edu.ralmeza.cheapthrills.ui.components.BbTextField
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors

// The Onboarding serves as the interactive tutorial and profile creation of the "Cheap Thrills" app.

// Define visual and data constants for onboarding layout and answers.
private const val MAX_NAME_LENGTH = 20

/**
 * The index of each label is the answer value that gets stored, 0 to 3. The digit-string encoding
 * depends on every index being a single digit, so with more than ten labels toAnswerList would
 * split the answers wrongly.
 */
private val SURVEY_ANSWERS = listOf("Never", "Sometimes", "Most of the time", "Always")

internal const val INTRO_TITLE = "Hi! I’m Bug!"
internal const val INTRO_BODY =
    "I’d love to get to know you, let’s have a quick check before we start!"
private const val OKAY = "Okay!"
private const val NAME_TITLE = "Log in!"
private const val NAME_SUBTITLE = "What would you like Bug to call you?"
private const val NAME_LABEL = "Username"
internal const val NAME_PLACEHOLDER = "Type a nickname."
private const val BUDGET_TITLE = "Almost done!"
internal const val BUDGET_SUBTITLE = "Please input the following."


/**
 * The main Onboarding screen, functioning as a step-based state machine.
 * 
 * Navigates through intro, name collection, a behavioral survey, persona result, and initial budget input.
 * 
 * @param onFinish Callback receiving the collected name, survey answers, budget and primary goal.
 */
@Composable
fun OnboardingScreen(
    onFinish: (
        cleanName: String,
        answers: List<Int>,
        budgetAmount: Double,
        primaryGoalName: String,
        primaryGoalAmount: Double,
    ) -> Unit,
) {
    val totalQuestions = ONBOARDING_SURVEY_QUESTIONS.size
    // The step is kept as an Int so rememberSaveable can restore it after configuration changes.
    // The name and the answers are restored the same way.
    var step by rememberSaveable { mutableStateOf(STEP_INTRO) }      // 0=intro 1=name 2=survey 3=result 4=budget
    var name by rememberSaveable { mutableStateOf("") }
    // Answers are stored as a compact digit string (e.g., "2031"), one digit per question.
    var answerString by rememberSaveable { mutableStateOf("") }
    
    // Back Navigation Handling
    // Enable Android hardware Back to walk onboarding backwards, with undo behavior during the survey.
    val canGoBack = step > STEP_INTRO
    // Back in the survey removes one answer at a time. With four questions and "20" stored, Back
    // leaves "2" and shows question 2 again. With nothing stored, Back returns to the name step.
    val handleBack: () -> Unit = {
        when (step) {
            // If on the survey, delete the last answer so the user can reselect it.
            STEP_SURVEY -> if (answerString.isNotEmpty()) answerString = answerString.dropLast(1) else step--
            // If on the persona result, undo the final question and go back to it.
            STEP_RESULT -> {
                // Without dropping the last digit, the survey would reopen with a full string. Its
                // index would clamp to the last question, and onAnswer would ignore every tap
                // because the length is no longer below the total.
                answerString = answerString.dropLast(1)
                step = STEP_SURVEY
            }
            // Otherwise walk backward normally.
            else -> step--
        }
    }
    // Back handling is off on the intro step, so Back there is left to the system.
    BackHandler(enabled = canGoBack, onBack = handleBack)

    // Render the active screen based on the current step state.
    when (step) {
        STEP_INTRO -> IntroStep(
            onNext = { step = STEP_NAME },
        )
        STEP_NAME -> NameStep(
            name = name,
            onNameChange = { name = it.take(MAX_NAME_LENGTH) },
            onNext = { step = STEP_SURVEY },
        )
        // The clamp keeps the index inside the question list when every answer is in. For example,
        // 4 answers out of 4 gives index 3, not 4.
        STEP_SURVEY -> SurveyStep(
            questionIndex = answerString.length.coerceAtMost(totalQuestions - 1),
            total = totalQuestions,
            onAnswer = { sel ->
                if (answerString.length < totalQuestions) {
                    // Appending an Int to a String adds its decimal text. The length check above
                    // ignores a late callback once every answer is recorded.
                    answerString += sel
                    if (answerString.length == totalQuestions) {
                        step = STEP_RESULT
                    }
                }
            },
        )
        STEP_RESULT -> {
            // The answers and the persona are recomputed from the string on each recomposition of
            // this step; nothing is cached.
            val answersList = answerString.toAnswerList()
            val persona = classifyPersona(calculateSurveyScore(answersList))
            PersonaResultStep(
                persona = persona,
                onNext = { step = STEP_BUDGET },
            )
        }
        else -> {
            // This branch is the else case, so any step value other than 0 to 3 shows the budget
            // form.
            BudgetInputStep(
                title = BUDGET_TITLE,
                mood = BugMood.CALM,
                buttonText = "Let’s go!",
                onDone = { budgetAmount, primaryGoalName, primaryGoalAmount ->
                    val answersList = answerString.toAnswerList()
                    onFinish(name.trim(), answersList, budgetAmount, primaryGoalName, primaryGoalAmount)
                },
            )
        }
    }
}

// STEP SCREENS
@Composable
private fun IntroStep(onNext: () -> Unit) {
    BbScreen(BbBackground.Intro) {
        BbCtaColumn(buttonText = OKAY, onButtonClick = onNext, content = IntroStepGreeting.content)
    }
}

@Composable
private fun NameStep(
    name: String,
    onNameChange: (String) -> Unit,
    onNext: () -> Unit,
) {
    // A name of only spaces counts as blank, so the button stays disabled until it has a visible
    // character.
    val canContinue = name.isNotBlank()
    BbScreen(BbBackground.Intro) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 56.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(NAME_TITLE, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
            Text(NAME_SUBTITLE, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(32.dp))
            BbLabeledField(label = NAME_LABEL) {
                NameStepField(name, onNameChange, canContinue, onNext)
            }
            Spacer(Modifier.height(50.dp))
            BbButton(
                text = OKAY,
                onClick = onNext,
                enabled = canContinue,
                modifier = Modifier.widthIn(min = 147.dp),
            )
        }
    }
}

/** Converts a string of digits (e.g. "2031") to a List<Int> (e.g. [2, 0, 3, 1]). */
fun String.toAnswerList(): List<Int> = map { it.digitToInt() }

/**
 * The interactive survey screen.
 * 
 * Displays one question at a time beside the Bug avatar, advancing shortly after
 * an answer is picked.
 */
@Composable
fun SurveyStep(
    questionIndex: Int,
    total: Int,
    onAnswer: (Int) -> Unit,
) {
    // Keying remember on questionIndex resets the pending choice to null whenever the question
    // changes. pending holds the tapped answer during the delay.
    var pending by remember(questionIndex) { mutableStateOf<Int?>(null) }
    // The effect restarts whenever pending changes and returns at once while it is null. After a
    // 250 ms pause it reports the choice, and the parent then moves to the next index or to the
    // result step.
    LaunchedEffect(pending) {
        val chosen = pending ?: return@LaunchedEffect
        delay(250)
        onAnswer(chosen)
    }
    BbScreen(BbBackground.Survey) {
        BugAvatar(
            mood = BugMood.CALM,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = 84.dp, y = (-112).dp),
            size = 242.dp,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 56.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // questionIndex is zero-based, so it is shown plus one, as in "Question 1 of 4".
            Text(
                "Question ${questionIndex + 1} of $total",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(6.dp))
            SurveyDots(current = questionIndex, total = total)
            Spacer(Modifier.height(26.dp))
            Text(
                ONBOARDING_SURVEY_QUESTIONS[questionIndex],
                modifier = Modifier
                    .fillMaxWidth(0.74f)
                    .heightIn(min = 120.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(32.dp))
            // The tap guard ignores further taps while an answer is pending, so each question
            // records one answer. The chosen button shows as active during the pause.
            SURVEY_ANSWERS.forEachIndexed { index, label ->
                BbButton(
                    text = label,
                    onClick = { if (pending == null) pending = index },
                    modifier = Modifier.fillMaxWidth(),
                    active = pending == index,
                    fillColor = BbColors.Yellow,
                )
                // A spacer goes only between buttons, with none after the last one.
                if (index != SURVEY_ANSWERS.lastIndex) Spacer(Modifier.height(26.dp))
            }
        }
    }
}

/** Progress dots; the dot of the current question is highlighted. */
@Composable
private fun SurveyDots(current: Int, total: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        // One dot is drawn per question. The current dot is filled with Paper and the others with
        // Ink, and all of them get an Ink border.
        repeat(total) { index ->
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(if (index == current) BbColors.Paper else BbColors.Ink)
                    .border(2.dp, BbColors.Ink, CircleShape),
            )
        }
    }
}

/**
 * Displays the result of the behavioral assessment.
 * 
 * Shows the persona derived from the survey answers.
 */
@Composable
fun PersonaResultStep(
    persona: ConsumerPersona,
    onNext: () -> Unit,
) {
    BbScreen(BbBackground.Survey) {
        BbCtaColumn(buttonText = OKAY, onButtonClick = onNext, buttonColor = BbColors.Yellow) {
            PersonaResultStepColumn(persona = persona)
        }
    }
}

// FINAL BUDGET STEP
@Composable
fun BudgetInputStep(
    title: String,
    mood: BugMood,
    buttonText: String,
    initialBudget: String = "",
    initialGoalName: String = "",
    initialGoalAmount: String = "",
    onDone: (budgetAmount: Double, primaryGoalName: String, primaryGoalAmount: Double) -> Unit,
) {
    // rememberSaveable uses the initial strings only on first composition. After that, the typed
    // text survives recomposition and configuration changes.
    val budget = rememberSaveable { mutableStateOf(initialBudget) }
    val goalName = rememberSaveable { mutableStateOf(initialGoalName) }
    val goalAmount = rememberSaveable { mutableStateOf(initialGoalAmount) }
    // Parsing happens on every recomposition. "1,500.50" becomes 1500.5, and text that does not
    // parse, such as "1.2.3", becomes 0.0.
    val budgetValue = budget.value.toAmount()
    val goalValue = goalAmount.value.toAmount()
    // A zero or unparsable amount fails the positive check, so the button stays disabled. The goal
    // name must also contain a non-space character.
    val valid = budgetValue > 0 && goalName.value.isNotBlank() && goalValue > 0
    BbScreen(BbBackground.Intro) {
        BbCtaColumn(
            buttonText = buttonText,
            buttonEnabled = valid,
            onButtonClick = { onDone(budgetValue, goalName.value.trim(), goalValue) },
        ) {
            BudgetInputStepColumn(
                title = title,
                mood = mood,
                budget = budget,
                goalName = goalName,
                goalAmount = goalAmount,
            )
        }
    }
}



/**
 * Keeps only digits, dots and commas, then the first 12 of those characters. For example, "PHP
 * 1,000abc" becomes "1,000".
 */
internal fun String.filterAmount(): String =
    filter { it.isDigit() || it == '.' || it == ',' }.take(12)

/**
 * Commas are removed before parsing so they act as thousands separators.
 */
private fun String.toAmount(): Double = replace(",", "").toDoubleOrNull() ?: 0.0

/**
 * The numbers must stay consecutive and in flow order, because Back uses step-- and the canGoBack
 * check compares with STEP_INTRO.
 */
private const val STEP_INTRO = 0
private const val STEP_NAME = 1
private const val STEP_SURVEY = 2
private const val STEP_RESULT = 3
private const val STEP_BUDGET = 4
