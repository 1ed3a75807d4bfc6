/*
 * Immutable value pairing a status string with a backend UUID string.
 */
package app.perplexity.core.data

data class ComputerUserQuestionsSubmission(
    val status: String,
    val backendUuid: String,
)
