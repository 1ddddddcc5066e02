/*
 * Holds the onboarding survey questions and pure functions that turn answers into a score, the
 * score into a persona, and spending into a budget level.
 */
package ph.edu.ralmeza.cheapthrills.data

// HELPER FUNCTIONS & COMPUTATIONS

// Survey Questions (9 questions)
val ONBOARDING_SURVEY_QUESTIONS = listOf(
    "Have you bought a blind box even though it is out of your budget?",
    "Have you ever bought multiple blind boxes at once?",
    "Have you bought from the same series multiple times to get your 'Must-have' item?",
    "Have you borrowed money or sold anything to buy a blind box?",
    "Have you felt that you need to control your blind box purchases better?",
    "Have people expressed concern towards your buying habits?",
    "Have you felt guilty about purchasing blind boxes?",
    "Has blind boxes caused you any stress or anxiety?",
    "Has your blind box purchases caused any financial problems?",
)

/**
 * The score is the plain sum of the answers. It throws IllegalArgumentException unless there is
 * exactly one answer per question.
 */
fun calculateSurveyScore(answers: List<Int>): Int {
    require(answers.size == ONBOARDING_SURVEY_QUESTIONS.size) { "Expected 9 answers" }
    return answers.sum()
}

/**
 * The bands are tested in order, so each branch needs only an upper bound. A score of 5 fails the
 * first two checks and lands in KINDA_COOKED. A negative score falls into SOMETIMES.
 */
fun classifyPersona(score: Int): ConsumerPersona {
    return when {
        score == 0 -> ConsumerPersona.CHILL_GUY
        score <= 2 -> ConsumerPersona.SOMETIMES
        score <= 7 -> ConsumerPersona.KINDA_COOKED
        else -> ConsumerPersona.LOST_IN_SAUCE
    }
}

fun calculateBudgetLevel(spent: Double, budget: Double): BudgetLevel {
    // Without a positive budget, the whole budget counts as used
    val ratio = if (budget <= 0) 1.0 else spent / budget
    // All bounds are inclusive. Spending 300 of 1000 gives a ratio of 0.30, which is still SAFE,
    // while 950 of 1000 gives 0.95, which is CRITICAL.
    return when {
        ratio <= 0.30 -> BudgetLevel.SAFE
        ratio <= 0.50 -> BudgetLevel.NEUTRAL
        ratio <= 0.70 -> BudgetLevel.WARY
        ratio <= 0.90 -> BudgetLevel.WARNING
        else -> BudgetLevel.CRITICAL
    }
}
