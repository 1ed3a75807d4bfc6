/*
 * Immutable snapshot of a context's title, status, answer preview and update time.
 */
package app.perplexity.core.data

data class ComputerThreadRecentUpdate(
    val contextUuid: String,
    val title: String?,
    val status: String?,
    val answerPreview: String?,
    val updatedAt: Long,
)
