/*
 * One chat turn with its speaker role, text, sources (empty by default) and a streaming flag that
 * defaults to false.
 */
package app.perplexity.feature.chat

import app.perplexity.core.data.ChatSource

data class ChatMessage(
    val id: String,
    val role: ChatRole,
    val text: String,
    val sources: List<ChatSource> = emptyList(),
    val streaming: Boolean = false,
)
