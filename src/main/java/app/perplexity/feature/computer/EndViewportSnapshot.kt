package app.perplexity.feature.computer

/**
 * Bottom-anchor viewport state captured as one tuple.
 */
private data class EndViewportSnapshot(
    val atEnd: Boolean,
    val canLoad: Boolean,
    val userScrollInProgress: Boolean,
)
