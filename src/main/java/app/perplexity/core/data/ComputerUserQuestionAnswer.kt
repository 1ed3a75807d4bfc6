/*
 * Holds one answer string keyed by a field name.
 */
package app.perplexity.core.data

data class ComputerUserQuestionAnswer(
    val fieldName: String,
    val answer: String,
)
