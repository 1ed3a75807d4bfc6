/*
 * Holds one thread as an immutable value; callers must pass uuid, contextUuid and title, and the
 * other fields fall back to empty, zero or null.
 */
package app.perplexity.feature.computer

/**
 * As a data class, it compares equal by all eleven fields, and copy() yields a changed instance.
 */
data class ComputerThread(
    val uuid: String,
    val contextUuid: String,
    val readWriteToken: String = "",
    val title: String,
    val query: String = "",
    val answerPreview: String = "",
    val status: String = "",
    val statusSummary: String = "",
    val displayModelApiName: String = "",
    val lastQueryEpochMillis: Long = 0L,
    val statusSummaryEnum: String? = null,
)
