/*
 * Immutable snapshot of the accumulated chat stream state, emitted after each reduced event.
 */
package app.perplexity.core.data

data class ChatStreamUpdate(
    val answer: String,
    val sources: List<ChatSource>,
    val followUps: List<String>,
    val capability: ChatThreadCapability?,
    val status: String,
    val complete: Boolean,
)
