/*
 * One option with title and description; a flag marks free-text selection.
 */
package app.perplexity.core.data

data class ComputerUserQuestionOption(
    val title: String,
    val description: String,
    val isFreeTextSelection: Boolean,
)
