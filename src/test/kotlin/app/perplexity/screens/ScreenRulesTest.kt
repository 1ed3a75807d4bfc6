/*
 * Checks, without HTTP, how the Discover and Artifacts repositories turn JSON replies into pages,
 * and which links the connector screen may open in a browser. Each API is an anonymous object that
 * ignores its arguments and returns fixed JSON, so only the mapping is tested.
 */
package app.perplexity.screens

import app.perplexity.core.data.NetworkArtifactRepository
import app.perplexity.core.data.NetworkDiscoverRepository
import app.perplexity.core.network.AssetApi
import app.perplexity.core.network.DiscoverApi
import app.perplexity.feature.connectors.isAllowedConnectorBrowserUrl
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenRulesTest {
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @Test
    fun discoverAndArtifactPagesFallBackSkipIncompleteItemsAndEndOnABlankToken() = runBlocking {
        val discover = NetworkDiscoverRepository(object : DiscoverApi {
            // Four items: a page, a thread, an object with a blank title and a bare string.
            override suspend fun feed(topics: List<String>, offset: Int, limit: Int, version: String, nextToken: String?) = json(
                """{"next_token": "", "items": [
                  {"page": {"uuid": "p1", "title": "Page", "slug": "abc", "featured_images": [{"image": "https://i.test/1.png"}], "published_timestamp": 1700000000}},
                  {"thread": {"context_uuid": "c1", "query_str": "Question", "answer": {"text": "Answer"}, "last_query_datetime": "2025-05-01T09:00:00"}},
                  {"uuid": "x", "title": ""}, "not an object"]}""",
            )
            // One topic has a blank translated_name; the other has an empty name.
            override suspend fun topics(version: String) = json(
                """{"all_topics": [{"id": "t", "name": "Tech", "translated_name": " "}, {"id": "u", "name": ""}]}""",
            )
        })
        val page = discover.loadFeed().getOrThrow()
        // A blank next_token yields a null token, which ends the feed.
        assertNull(page.nextToken)
        // Only the page and the thread survive; the incomplete object and the string are skipped.
        val (story, thread) = page.stories.also { assertEquals(2, it.size) }
        assertTrue(story.destinationUrl.endsWith("/page/abc"))
        // published_timestamp is in seconds: 1700000000 × 1000 gives the millisecond value.
        assertEquals("https://i.test/1.png" to 1_700_000_000_000L, story.imageUrl to story.updatedAtEpochMillis)
        assertTrue(thread.destinationUrl.endsWith("/search/c1"))
        assertEquals("Question" to "Answer", thread.title to thread.summary)
        // The zone-less last_query_datetime is expected as epoch milliseconds of that time taken
        // as UTC.
        assertEquals(1_746_090_000_000L, thread.updatedAtEpochMillis)
        // The blank translation falls back to the name, and the topic with no name is dropped.
        assertEquals(listOf("Tech"), discover.loadTopics().getOrThrow().map { it.label })

        val artifacts = NetworkArtifactRepository(object : AssetApi {
            override suspend fun assets(limit: Int, assetTypes: String, collapseVersions: Boolean, nextToken: String?) = json(
                """{"next_token": "t2", "assets": [{"asset_id": "a", "asset_type": "PDF_FILE", "created_at": 1.5}, {"asset_type": "CHART"}]}""",
            )
        }).loadArtifacts().getOrThrow()
        assertEquals("t2", artifacts.nextToken)
        // A fractional created_at keeps its fraction: 1.5 stays 1.5 seconds.
        assertEquals(listOf("a" to 1.5), artifacts.artifacts.map { it.id to it.createdAtEpochSeconds })
    }

    @Test
    fun connectorBrowserUrlMustBeHttpsWithAHost() {
        assertTrue(isAllowedConnectorBrowserUrl("https://connect.test/authorize/gmail"))
        // Rejects plain http, https without a host, javascript and intent schemes, and text that
        // isn't a URL; the message names the URL that failed.
        for (url in listOf("http://connect.test/x", "https:///x", "javascript:alert(1)", "intent://x#Intent;end", "not a url")) {
            assertFalse(url, isAllowedConnectorBrowserUrl(url))
        }
    }
}
