/*
 * Bundles one page of stories with an optional nextToken, the same type that loadFeed accepts.
 */
package app.perplexity.core.data

data class DiscoverFeedPage(
    val stories: List<DiscoverStory>,
    val nextToken: String?,
)
