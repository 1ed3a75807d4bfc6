package app.perplexity.core.data

/**
 * A selectable chat model: the identifier sent to the server and its display label.
 */
data class ChatModel(
    val apiName: String,
    val label: String,
)
