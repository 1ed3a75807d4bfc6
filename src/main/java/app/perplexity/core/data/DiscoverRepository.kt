/*
 * Loads topics and feed pages, each wrapped in a Result; loadFeed defaults to no topic ids and a
 * null token.
 */
package app.perplexity.core.data

interface DiscoverRepository {
    suspend fun loadTopics(): Result<List<DiscoverTopic>>

    suspend fun loadFeed(
        topicIds: List<String> = emptyList(),
        nextToken: String? = null,
    ): Result<DiscoverFeedPage>
}
