/*
 * Artifacts from one fetch, with the next-page token or null when absent.
 */
package app.perplexity.core.data

data class LibraryArtifactPage(
    val artifacts: List<LibraryArtifact>,
    val nextToken: String?,
)
