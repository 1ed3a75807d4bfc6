/*
 * Holds one library asset as read from the asset API, with creation time in epoch seconds.
 */
package app.perplexity.core.data

data class LibraryArtifact(
    val id: String,
    val location: String,
    val type: String,
    val createdAtEpochSeconds: Double,
    val entryUuid: String,
    val previewImageUrl: String,
    val caption: String,
    val source: String,
)
