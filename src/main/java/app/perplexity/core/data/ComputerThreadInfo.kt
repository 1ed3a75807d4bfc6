/*
 * Summary of one thread for the history list: its identifiers, token, title, query and answer
 * preview, status text, model name and last query time.
 */
package app.perplexity.core.data

data class ComputerThreadInfo(
    val uuid: String,
    val contextUuid: String,
    val readWriteToken: String,
    val title: String,
    val query: String,
    val answerPreview: String,
    val status: String,
    val statusSummary: String,
    val displayModelApiName: String,
    val lastQueryEpochMillis: Long,
    val statusSummaryEnum: String? = null
)
