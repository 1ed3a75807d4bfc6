/*
 * Describes a space record that needs only an id and a title, since every other field has a
 * default and both counts start at zero.
 */
package app.perplexity.feature.chat

data class ChatSpace(
    val id: String,
    val title: String,
    val age: String = "1周",
    val isPrivate: Boolean = true,
    val slug: String = "",
    val description: String = "",
    val threadCount: Int = 0,
    val pageCount: Int = 0,
    val instructions: String = "",
    val emoji: String = "📁",
)
