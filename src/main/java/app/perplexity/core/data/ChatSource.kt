/*
 * Immutable record of a titled URL with an optional snippet, compared by value as a data class.
 */
package app.perplexity.core.data

data class ChatSource(
    val title: String,
    val url: String,
    val snippet: String = "",
)
