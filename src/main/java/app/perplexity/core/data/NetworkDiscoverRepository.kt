/*
 * Turns loosely typed JSON from the discover API into topic lists and feed pages. Malformed
 * entries are skipped instead of failing the whole load. Any exception from the API call or
 * parsing becomes a failed Result.
 */
package app.perplexity.core.data

import app.perplexity.core.network.DiscoverApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class NetworkDiscoverRepository(
    private val api: DiscoverApi,
) : DiscoverRepository {
    override suspend fun loadTopics(): Result<List<DiscoverTopic>> {
        return runCatching {
            val payload = api.topics()
            (payload["all_topics"] as? JsonArray).orEmpty().mapNotNull { element ->
                val topic = element as? JsonObject ?: return@mapNotNull null
                val id = topic.string("id")
                val name = topic.string("name")
                // Entries with a blank id or name are dropped, so three topics with one blank name
                // yield two.
                if (id.isBlank() || name.isBlank()) {
                    return@mapNotNull null
                }
                DiscoverTopic(
                    id = id,
                    name = name,
                    translatedName = topic.string("translated_name"),
                    icon = topic.string("icon"),
                )
            }
        }
    }

    override suspend fun loadFeed(
        topicIds: List<String>,
        nextToken: String?,
    ): Result<DiscoverFeedPage> {
        return runCatching {
            // Offset is always sent as 0, so paging moves forward only through nextToken.
            val payload = api.feed(
                topics = topicIds,
                offset = 0,
                nextToken = nextToken,
            )
            // A missing or non-array items field gives an empty list, and elements that
            // toDiscoverStory maps to null are dropped.
            val items = (payload["items"] as? JsonArray).orEmpty()
                .mapNotNull { element -> element.toDiscoverStory() }
            // A blank next_token is turned into null, so callers never get an empty token.
            DiscoverFeedPage(
                stories = items,
                nextToken = payload.string("next_token").ifBlank { null },
            )
        }
    }
}
