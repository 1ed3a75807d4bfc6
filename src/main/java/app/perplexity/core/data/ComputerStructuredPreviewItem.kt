/*
 * One preview entry; only the title is required, other fields default empty.
 */
package app.perplexity.core.data

data class ComputerStructuredPreviewItem(
    val title: String,
    val subtitle: String = "",
    val imageUrl: String = "",
    val destinationUrl: String = ""
)
