package app.perplexity.core.data

/**
 * Loads a page of library artifacts, continuing from [nextToken] when given.
 */
interface ArtifactRepository {
    /**
     * Null loads the first page.
     */
    suspend fun loadArtifacts(nextToken: String? = null): Result<LibraryArtifactPage>
}
