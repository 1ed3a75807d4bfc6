/*
 * Holds one story's display text, image, link and source; updatedAtEpochMillis is 0 when not
 * given.
 */
package app.perplexity.core.data

data class DiscoverStory(
    val id: String,
    val title: String,
    val summary: String,
    val imageUrl: String,
    val destinationUrl: String,
    val source: String,
    val updatedAtEpochMillis: Long = 0,
)
