/*
 * Immutable record of one thread: its identifiers, access token, title, preview text and status.
 */
package app.perplexity.core.data

data class SpaceThreadInfo(
    val id: String,
    val contextId: String,
    val readWriteToken: String,
    val title: String,
    val preview: String,
    val status: String,
)
