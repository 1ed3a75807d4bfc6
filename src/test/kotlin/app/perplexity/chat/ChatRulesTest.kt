/*
 * Unit-tests the chat data layer without UI or network. A SearchAskClient that replays fixed SSE
 * (type, data) pairs feeds parseSearchAskSseEvent, and NetworkChatRepository.ask folds the parsed
 * events into answer updates. The other tests call mergeCapability, loadModels with an injected
 * config loader, and toSpaceInfo with decodeEmoji directly. Each rule is checked with small
 * hand-made inputs whose expected results are traced in the asserts.
 */
package app.perplexity.chat

import app.perplexity.core.data.ChatModel
import app.perplexity.core.data.ChatSource
import app.perplexity.core.data.ChatThreadCapability
import app.perplexity.core.data.NetworkChatRepository
import app.perplexity.core.data.mergeCapability
import app.perplexity.core.data.toSpaceInfo
import app.perplexity.core.model.ModelConfigResponse
import app.perplexity.core.model.RemoteModel
import app.perplexity.core.network.ComputerAskFailedException
import app.perplexity.core.network.RemoteSearchAskEvent
import app.perplexity.core.network.RemoteSpace
import app.perplexity.core.network.SearchAskClient
import app.perplexity.core.network.SearchAskRequest
import app.perplexity.core.network.parseSearchAskSseEvent
import app.perplexity.feature.chat.decodeEmoji
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the chat rests on: the SSE reducer, capability merging, the model list and space mapping. */
class ChatRulesTest {
    /** NetworkChatRepository.ask over a client that answers with these SSE (type, data) pairs. */
    private fun client(vararg events: Pair<String, String>) = object : SearchAskClient {
        // Pairs for which parseSearchAskSseEvent returns null are not emitted.
        override fun ask(request: SearchAskRequest) = flow { events.forEach { (type, data) -> parseSearchAskSseEvent(type, data)?.let { emit(it) } } }
    }

    /**
     * Runs the real repository ask with fixed arguments, so only the replayed events differ
     * between cases.
     */
    private fun stream(vararg events: Pair<String, String>) = NetworkChatRepository(client(*events)).ask("q", "f", "d", "UTC", "en")

    @Test
    fun reducerFoldsAStreamOfMessageEvents() = runBlocking {
        // Only the first and last messages carry these ids, so the middle updates must inherit the
        // capability.
        val ids = """"backend_uuid":"b1","context_uuid":"c1","read_write_token":"rw""""
        val updates = stream(
            "message" to """{$ids,"status":"PENDING","blocks":[{"intended_usage":"ask_text","markdown_block":{"chunks":["Hel","lo"],"progress":"IN_PROGRESS"}}]}""",
            "message" to """{"status":"PENDING","blocks":[{"intended_usage":"ask_text","diff_block":{"field":"markdown_block","patches":[{"op":"replace","path":"/chunks/1","value":"lo world"}]}}]}""",
            "ping" to "{}",
            "message" to """{"web_results":[{"name":"A","url":"https://a.example/"},{"title":"dup","url":"https://a.example/"},{"url":"/relative"},{"url":"http://b.example/"}],
                "related_queries":[{"query":"Why?"}," How? ","  ",{"query":"Why?"}]}""",
            "message" to """{$ids,"status":"COMPLETED","final_sse_message":true}""",
            "end_of_stream" to "{}",
        ).toList()
        // Six events give five updates: one per message event and one repeat of the final state.
        assertEquals(5, updates.size)
        // The chunks "Hel" and "lo" join to Hello. The diff replaces chunk 1 with "lo world",
        // giving Hello world. The sources message leaves the answer as it was.
        assertEquals(listOf("Hello", "Hello world", "Hello world"), updates.take(3).map { it.answer })
        assertEquals(ChatThreadCapability("b1", "c1", "rw"), updates[1].capability)
        // The second entry repeats a.example's URL and is dropped even though it has a title.
        // /relative is dropped, and b.example, having no name or title, uses its URL as its title.
        assertEquals(listOf(ChatSource("A", "https://a.example/"), ChatSource("http://b.example/", "http://b.example/")), updates[2].sources)
        // Both object and plain-string follow-ups are read. They are trimmed, blanks are dropped,
        // and the repeated Why? is kept once, in first-seen order.
        assertEquals(listOf("Why?", "How?"), updates[2].followUps)
        // The COMPLETED message marked final_sse_message and the update after it are the only
        // complete ones.
        assertEquals(listOf(false, false, false, true, true), updates.map { it.complete })
        assertEquals("COMPLETED", updates[3].status)
        assertEquals(updates[3], updates[4])

        // A failed status, lower case here, ends the flow with ComputerAskFailedException, which
        // carries the server's message and error code.
        val failed = runCatching { stream("message" to """{"status":"failed","error_code":"RATE","message":"Too many"}""").toList() }
        assertEquals("Too many", failed.exceptionOrNull()?.message)
        assertEquals("RATE", (failed.exceptionOrNull() as ComputerAskFailedException).errorCode)
        // With no message in the event, the error code becomes the exception's message.
        assertEquals("RATE", runCatching { stream("message" to """{"status":"FAILED","error_code":"RATE"}""").toList() }.exceptionOrNull()?.message)
    }

    @Test
    fun mergeCapabilityFallsBackAndIgnoresIncompleteIds() {
        // Builds an update with the given ids and cursor, and with every other field null, false
        // or empty.
        fun update(backend: String?, context: String?, token: String?, cursor: String? = null) =
            RemoteSearchAskEvent.Update(backend, context, token, cursor, null, false, JsonObject(emptyMap()))
        val previous = ChatThreadCapability("b1", "c1", "rw", cursor = "k1")
        // With no previous capability, an update that lacks the context id gives null rather than
        // a partial capability.
        assertNull(mergeCapability(null, update("b1", null, "rw")))
        // Missing fields fall back to the previous ones: b2 replaces b1, while c1, rw and k1 carry
        // over.
        assertEquals(ChatThreadCapability("b2", "c1", "rw", "k1"), mergeCapability(previous, update("b2", null, null)))
        // Present fields replace their previous values, so only backend b1 carries over.
        assertEquals(ChatThreadCapability("b1", "c2", "rw2", "k2"), mergeCapability(previous, update(null, "c2", "rw2", "k2")))
        // An empty token leaves the previous capability unchanged, even though b3, c3 and k3 are
        // present.
        assertEquals(previous, mergeCapability(previous, update("b3", "c3", "", "k3")))
    }

    @Test
    fun loadModelsFiltersAndPutsBestFirst() = runBlocking {
        // linkedMapOf keeps insertion order, so the expected list order below is fixed.
        val config = ModelConfigResponse(linkedMapOf(
            "sonar" to RemoteModel("Sonar"), "pplx_asi" to RemoteModel("Computer"), "ASI_beta" to RemoteModel("Beta"),
            "" to RemoteModel("Blank"), "raw_model" to RemoteModel(""),
        ))
        val repository = NetworkChatRepository(client(), modelConfigLoader = { Result.success(config) })
        // Best, with an empty id, comes first. sonar is kept, while pplx_asi and ASI_beta, whose
        // keys hold asi in either case, are dropped. The empty key is dropped, and raw_model's
        // empty name falls back to its key.
        assertEquals(listOf(ChatModel("", "Best"), ChatModel("sonar", "Sonar"), ChatModel("raw_model", "raw_model")), repository.loadModels().getOrThrow())
        val down = IllegalStateException("down")
        // The loader's own exception instance comes back as the failure.
        assertEquals(down, NetworkChatRepository(client(), modelConfigLoader = { Result.failure(down) }).loadModels().exceptionOrNull())
    }

    @Test
    fun spaceMappingKeepsTheEmojiCodeAndAccess() {
        // access 1 maps to private and access 2 does not. The emoji stays as its numeric code
        // until decodeEmoji turns it into text.
        val private = RemoteSpace(uuid = "u1", title = "Notes", emoji = "128218", slug = "notes", access = 1).toSpaceInfo()
        assertTrue(private.isPrivate)
        assertEquals("u1", private.id)
        assertFalse(RemoteSpace(uuid = "u2", title = "Team", access = 2).toSpaceInfo().isPrivate)
        assertEquals("\uD83D\uDCDA", decodeEmoji(private.emoji))
        // Codes joined with '-' decode to one string of several code points.
        assertEquals("\uD83C\uDFF3\uFE0F", decodeEmoji("127987-65039"))
        // Empty and non-numeric codes both fall back to the same default emoji.
        assertEquals("\uD83D\uDCC1", decodeEmoji(""))
        assertEquals("\uD83D\uDCC1", decodeEmoji("folder"))
    }
}
