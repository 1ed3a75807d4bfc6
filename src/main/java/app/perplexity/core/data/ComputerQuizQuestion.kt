/*
 * One quiz question with its options, correct option index and per-choice explanations.
 */
package app.perplexity.core.data

data class ComputerQuizQuestion(
    val question: String,
    val options: List<String>,
    val correctAnswerIndex: Int,
    val choiceExplanations: List<String>,
)
