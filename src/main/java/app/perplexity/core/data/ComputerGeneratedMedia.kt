/*
 * Immutable record for one generated image or video: URLs, name, caption, author, width, height
 * and a status string.
 */
package app.perplexity.core.data

/**
 * No field has a default, so callers must supply every value.
 */
data class ComputerGeneratedMedia(
    val type: ComputerGeneratedMediaType,
    val imageUrl: String,
    val thumbnailUrl: String,
    val url: String,
    val name: String,
    val caption: String,
    val authorName: String,
    val width: Int,
    val height: Int,
    val status: String,
)
