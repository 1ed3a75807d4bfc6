/*
 * Lists the two speaker roles that the role field of ChatMessage can hold.
 */
package app.perplexity.feature.chat

enum class ChatRole {
    USER,
    ASSISTANT,
}
