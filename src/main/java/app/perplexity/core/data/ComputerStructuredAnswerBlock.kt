/*
 * Immutable value for one structured answer document, carrying its text, streamed chunks,
 * completion flag and optional preview, media and asset data.
 */
package app.perplexity.core.data

data class ComputerStructuredAnswerBlock(
    val id: String,
    val answer: String,
    val chunks: List<String>,
    val complete: Boolean,
    val kind: ComputerStructuredAnswerKind = ComputerStructuredAnswerKind.MARKDOWN,
    val previewType: String = "",
    val previewItems: List<ComputerStructuredPreviewItem> = emptyList(),
    val generatedMedia: ComputerGeneratedMedia? = null,
    val assets: List<ComputerAsset> = emptyList()
)
