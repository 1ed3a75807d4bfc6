/*
 * Identifiers and a token for a chat thread, with an optional cursor.
 */
package app.perplexity.core.data

data class ChatThreadCapability(
    val backendUuid: String,
    val contextUuid: String,
    val readWriteToken: String,
    val cursor: String? = null,
)
