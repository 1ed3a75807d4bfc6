/*
 * Checks, without a device or a server, how raw JSON, SSE event text and small lists of entries
 * become the Computer domain values. Each test builds its input inline, calls one top-level data
 * or network function and asserts on the fields it returns. The tests share no state, and the json
 * helper only parses. The one stream test runs the reconnect client over an OkHttpClient whose
 * interceptor answers every request with a fixed event-stream body, so no socket is opened.
 */
package app.perplexity.computer

import app.perplexity.core.data.BillingCreditsInfo
import app.perplexity.core.data.ComputerAccessGate
import app.perplexity.core.data.ComputerStructuredAnswerBlock
import app.perplexity.core.data.ComputerThreadEntry
import app.perplexity.core.data.ComputerThreadReconnectUpdate
import app.perplexity.core.data.ComputerWorkflowPayloadKind
import app.perplexity.core.data.applyJsonPatch
import app.perplexity.core.data.applyReconnectUpdate
import app.perplexity.core.data.mapComputerAccessGate
import app.perplexity.core.data.toComputerThreadEntry
import app.perplexity.core.network.AuthHeadersProvider
import app.perplexity.feature.computer.computerFeedbackChoices
import app.perplexity.core.network.ComputerAskFailedException
import app.perplexity.core.network.OkHttpThreadReconnectClient
import app.perplexity.core.network.RemoteAsiAccessDecisionResponse
import app.perplexity.core.network.RemoteSearchAskEvent
import app.perplexity.core.network.RemoteThreadReconnectEvent
import app.perplexity.core.network.ThreadReconnectSseAction
import app.perplexity.core.network.parseSearchAskSseEvent
import app.perplexity.core.network.parseThreadReconnectSseEvent
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsing, patching and access rules the Computer jobs rest on. */
class ComputerRulesTest {
    /**
     * Uses the default Json configuration, so a malformed literal throws here, before the code
     * under test runs.
     */
    private fun json(text: String): JsonElement = Json.parseToJsonElement(text)

    @Test
    fun entryReadsPlanWorkflowQuestionsAssetsAndRelatedQueries() {
        // One plan block and one workflow block of three steps, each step holding one item with a
        // different payload kind: sources, user questions and content assets. related_queries
        // mixes a plain string, an object with padded text and a repeat of the first string. The
        // index 0 matters only when backend_uuid is absent.
        val entry = json(
            """{"backend_uuid":"b1","context_uuid":"c1","read_write_token":"rw","query_str":"Build a deck","status":"COMPLETED",
            "blocks":[{"intended_usage":"plan","plan_block":{"final":true,"goals":[{"id":"1","description":"Research"},{"id":"2","description":"Write the deck","final":true}]}},
            {"intended_usage":"workflow_steps","workflow_block":{"status":"WORKFLOW_AWAITING_USER","headline":"Deck","steps":[
              {"status":"COMPLETED","title":"Search","items":[{"id":"i1","payload":{"sources_payload":{"sources":[{"name":"Wiki"},{"url":"https://x.test"},{"meta_data":{"path":"/p"}},{}]}}}]},
              {"status":"ONGOING","title":"Ask","items":[{"id":"i2","payload":{"user_questions_payload":{"title":"Q","answer_submission_uuid":"s1","response_endpoint":"e","deny_cta":"Skip",
                "fields":[{"field_name":"Tone","allow_multichoice":true,"options":[{"title":"Formal"},{"title":"Other","is_free_text_selection":true}]}]}}}]},
              {"status":"COMPLETED","title":"Build","items":[{"id":"i3","payload":{"content_payload":{"assets":[{"asset_type":"slides","uuid":"a1",
                "download_info":[{"url":"https://x.test/a.pdf"},{"url":"https://x.test/deck.PPTX?v=2","filename":"deck.pptx"}],"app":{"url":"https://app.test"}}]}}}]}]}}],
            "related_queries":["Next?",{"query":" More ","uuid":"r1"},"Next?"]}""",
        ).toComputerThreadEntry(0)
        // backend_uuid becomes the entry's id; context_uuid, read_write_token and query_str fill
        // contextUuid, readWriteToken and query.
        assertEquals(listOf("b1", "c1", "rw", "Build a deck"), listOf(entry.id, entry.contextUuid, entry.readWriteToken, entry.query))
        // Without a markdown block the final plan's last goal is the answer.
        assertEquals("Write the deck", entry.answer)
        // Goal "1" has no final key and reads as false, so a missing flag defaults to false.
        assertEquals(listOf(false, true), entry.plan!!.goals.map { it.final })
        val steps = entry.workflow!!.steps
        assertEquals("WORKFLOW_AWAITING_USER", entry.workflow!!.status)
        // The kind comes from which payload key the item carries; sources_payload gives SOURCES.
        assertEquals(ComputerWorkflowPayloadKind.SOURCES, steps[0].items[0].payloadKind)
        // Four sources give three labels: the name, else the url, else meta_data.path; the empty
        // fourth source has none of these and is dropped.
        assertEquals(listOf("Wiki", "https://x.test", "/p"), steps[0].items[0].content)
        val questions = steps[1].items[0].userQuestions!!
        // fieldName is "Tone", taken from the first field's field_name, and not the payload's
        // title "Q".
        assertEquals(listOf("Tone", "s1", "e", "Skip"), listOf(questions.fieldName, questions.answerSubmissionUuid, questions.responseEndpoint, questions.denyCta))
        assertTrue(questions.fields[0].allowMultiChoice && questions.fields[0].options[1].isFreeTextSelection)
        val asset = steps[2].items[0].assets.single()
        // asset_type is upper-cased ("slides" becomes "SLIDES"). The download URL and filename
        // both come from the second download_info entry, not from the first PDF link. contentUrl
        // comes from app.url.
        assertEquals(listOf("SLIDES", "https://x.test/deck.PPTX?v=2", "deck.pptx", "https://app.test"), listOf(asset.type, asset.downloadUrl, asset.filename, asset.contentUrl))
        assertTrue(asset.isViewable)
        // Three raw items give two queries: " More " is trimmed and the second "Next?" is dropped.
        assertEquals(listOf("Next?", "More"), entry.relatedQueries)
        // Index 1 of the items lines up with the de-duplicated list and keeps the object's uuid.
        assertEquals("r1", entry.relatedQueryItems[1].uuid)
        // An entry without an id is named by its index.
        assertEquals("entry-3", json("{}").toComputerThreadEntry(3).id)
    }

    /**
     * A patch either yields a whole new tree or throws; it never returns a partly applied result.
     */
    @Test
    fun jsonPatchAppliesEachOperationAndFailsWhole() {
        // The root is checked again after all the patches to show that applyJsonPatch never edits
        // its input.
        val root = json("""{"a":{"list":[1,2]},"b":"x"}""")
        // Each operation works on the result of the one before it, so their order decides the
        // outcome.
        val patches = json(
            """[{"op":"add","path":"/a/list/-","value":3},{"op":"add","path":"/a/list/0","value":0},{"op":"replace","path":"/b","value":"y"},
            {"op":"copy","from":"/b","path":"/c"},{"op":"move","from":"/a/list/1","path":"/d"},{"op":"remove","path":"/a/list/0"},
            {"op":"add","path":"/e~1f/g","value":true},{"op":"test","path":"/d","value":1}]""",
        ) as JsonArray
        // Trace: list [1,2] → add at end [1,2,3] → add at 0 [0,1,2,3]; b "x" → "y"; copy gives c
        // "y"; move takes list[1]=1 to d, leaving [0,2,3]; remove index 0 leaves [2,3]. "/e~1f/g"
        // unescapes to key "e/f" and creates that missing parent object. The final test finds d
        // equal to 1.
        assertEquals(json("""{"a":{"list":[2,3]},"b":"y","c":"y","d":1,"e/f":{"g":true}}"""), applyJsonPatch(root, patches))
        // A failing test operation throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { applyJsonPatch(root, json("""[{"op":"test","path":"/b","value":"z"}]""") as JsonArray) }
        // A path that doesn't exist throws IllegalArgumentException, a different type from a
        // failed test.
        assertThrows(IllegalArgumentException::class.java) { applyJsonPatch(root, json("""[{"op":"remove","path":"/missing"}]""") as JsonArray) }
        // After one success and two failures, the input tree still equals its original text.
        assertEquals(json("""{"a":{"list":[1,2]},"b":"x"}"""), root)
    }

    @Test
    fun reconnectUpdatesMergeFinalEntriesAndPatchTheNewestEntry() {
        // All blocks built here are incomplete and carry an empty list, so blocks differ only by
        // id and answer.
        fun block(id: String, answer: String) = ComputerStructuredAnswerBlock(id, answer, emptyList(), complete = false)
        val first = ComputerThreadEntry("a", "q1", "one", "COMPLETED", null, emptyList())
        val second = ComputerThreadEntry("b", "q2", "", "IN_PROGRESS", null, listOf(block("x", "old"), block("y", "y")), readWriteToken = "rw")
        // Parses a minimal entry to get a workflow of the real type for the Diff to carry.
        val workflow = json("""{"status":"WORKFLOW_IN_PROGRESS","steps":[]}""").toComputerThreadEntry(0).workflow
        // The Diff patches only the last entry in the list and merges its blocks into that entry
        // by id.
        val diffed = listOf(first, second).applyReconnectUpdate(ComputerThreadReconnectUpdate.Diff(workflow, listOf(block("x", "new"), block("z", "z"))))
        assertEquals(first, diffed[0])
        // "x" is replaced in place with "new", "y" is left alone and the unknown "z" is added at
        // the end.
        assertEquals(listOf("x" to "new", "y" to "y", "z" to "z"), diffed[1].structuredAnswerBlocks.map { it.id to it.answer })
        // With no entries there is nothing to patch, and no entry is created.
        assertEquals(emptyList<ComputerThreadEntry>(), emptyList<ComputerThreadEntry>().applyReconnectUpdate(ComputerThreadReconnectUpdate.Diff(workflow, emptyList())))
        // A final entry merges into the entry with its id, keeping what it lacks; an unknown id is appended.
        val finished = diffed.applyReconnectUpdate(ComputerThreadReconnectUpdate.Final(ComputerThreadEntry("b", "", "done", "COMPLETED", null, emptyList())))
        // The Final with id "b" replaces nothing by position and adds no row.
        assertEquals(listOf("a", "b"), finished.map { it.id })
        // The Final's query is empty, so "q2" is kept; its answer and status win. It has no token,
        // so "rw" stays.
        assertEquals(listOf("q2", "done", "COMPLETED", "rw"), finished[1].let { listOf(it.query, it.answer, it.status, it.readWriteToken) })
        // The workflow from the earlier Diff survives the Final, whose matching slot is null.
        assertEquals(workflow, finished[1].workflow)
        // Id "c" matches no entry, so the Final is appended at the end.
        val appended = finished.applyReconnectUpdate(ComputerThreadReconnectUpdate.Final(ComputerThreadEntry("c", "q3", "", "", null, emptyList())))
        assertEquals(listOf("a", "b", "c"), appended.map { it.id })
    }

    @Test
    fun accessGateDeniesUpgradeOutOfCreditsAndSpendCap() {
        // budgetType is fixed at "credit"; only canUseComputer and isOutOfBudget vary.
        fun access(can: Boolean, out: Boolean?) = RemoteAsiAccessDecisionResponse(canUseComputer = can, budgetType = "credit", isOutOfBudget = out)
        // Only the second and third arguments vary across the cases below.
        fun credits(purchased: Int?, cap: Int?) = BillingCreditsInfo(0.0, purchased, cap, null)
        // canUseComputer false gives UPGRADE_REQUIRED even when the budget figures look like a
        // spend cap.
        assertEquals(ComputerAccessGate.UPGRADE_REQUIRED, mapComputerAccessGate(access(false, true), credits(5000, 5000)))
        // Allowed but out of budget, with the two figures equal (5000 and 5000), maps to
        // SPEND_CAP.
        assertEquals(ComputerAccessGate.SPEND_CAP, mapComputerAccessGate(access(true, true), credits(5000, 5000)))
        // With 100 against 5000, the same out-of-budget decision maps to OUT_OF_CREDITS instead.
        assertEquals(ComputerAccessGate.OUT_OF_CREDITS, mapComputerAccessGate(access(true, true), credits(100, 5000)))
        // With no credits info there is nothing to compare, and out of budget falls to
        // OUT_OF_CREDITS.
        assertEquals(ComputerAccessGate.OUT_OF_CREDITS, mapComputerAccessGate(access(true, true), null))
        // A null isOutOfBudget with access granted counts as not out of budget.
        assertEquals(ComputerAccessGate.ALLOWED, mapComputerAccessGate(access(true, null), null))
    }

    @Test
    fun sseEventsParseMessagesFailuresAndEndOfStream() {
        // A "message" event with final_sse_message true parses to an Update with its final flag
        // set.
        val update = parseSearchAskSseEvent("message", """{"backend_uuid":"b","context_uuid":"c","status":"COMPLETED","final_sse_message":true}""") as RemoteSearchAskEvent.Update
        assertEquals(listOf("b", "c", "COMPLETED"), listOf(update.backendUuid, update.contextUuid, update.status))
        assertTrue(update.final)
        // A FAILED status throws instead of returning an event.
        val failed = assertThrows(ComputerAskFailedException::class.java) {
            parseSearchAskSseEvent("message", """{"status":"FAILED","error_code":"E1","error_message":" ","message":"Quota hit"}""")
        }
        // The blank error_message " " is passed over and "message" supplies the text; error_code
        // is kept as is.
        assertEquals("E1" to "Quota hit", failed.errorCode to failed.message)
        // "end_of_stream" maps to End whatever its data.
        assertEquals(RemoteSearchAskEvent.End, parseSearchAskSseEvent("end_of_stream", ""))
        // The ask parser answers an unknown event name with null, not with an error.
        assertNull(parseSearchAskSseEvent("ping", ""))

        // The reconnect parser wraps each event in an action; final_sse_message makes it a
        // FinalEntry.
        val final = parseThreadReconnectSseEvent("message", """{"backend_uuid":"b","final_sse_message":true}""")
        assertTrue((final as ThreadReconnectSseAction.Emit).event is RemoteThreadReconnectEvent.FinalEntry)
        // Without the final flag, a message is a Diff.
        val diff = parseThreadReconnectSseEvent("message", """{"blocks":[]}""")
        assertTrue((diff as ThreadReconnectSseAction.Emit).event is RemoteThreadReconnectEvent.Diff)
        // A lower-case "failed" status fails too.
        val codeOnly = assertThrows(ComputerAskFailedException::class.java) { parseThreadReconnectSseEvent("message", """{"status":"failed","error_code":"E2"}""") }
        // With no message text, the error code becomes the exception message.
        assertEquals("E2", codeOnly.message)
        assertEquals(ThreadReconnectSseAction.End, parseThreadReconnectSseEvent("end_of_stream", ""))
        // A null event name gives Ignore even with parseable data, where the ask parser would
        // return null.
        assertEquals(ThreadReconnectSseAction.Ignore, parseThreadReconnectSseEvent(null, "{}"))
        // A reconnect stream that the server closes without an end event still ends.
        val served = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("event: message\ndata: {\"blocks\":[]}\n\n".toResponseBody("text/event-stream".toMediaType())).build()
        }.build()
        // withTimeout turns a stream that never completes into a failure instead of a hang. toList
        // collects until the flow completes, and the base URL is never reached because the
        // interceptor answers every request.
        val events = runBlocking { withTimeout(10_000) { OkHttpThreadReconnectClient(served, AuthHeadersProvider { emptyMap() }, "http://stand-in.test/").reconnect("b").toList() } }
        // The body's one message gives one Diff, and the flow completes when the body ends without
        // an end_of_stream event.
        assertTrue(events.single() is RemoteThreadReconnectEvent.Diff)
    }

    @Test
    fun feedbackChoicesTakeTheNewestEntriesFirst() {
        // The user_questions_payload here is a JSON array of strings, in a workflow of one step
        // with one item.
        fun entry(id: String, asks: String) = json(
            """{"backend_uuid":"$id","blocks":[{"intended_usage":"workflow_steps","workflow_block":{"steps":[{"items":[{"payload":{"user_questions_payload":$asks}}]}]}}]}""",
        ).toComputerThreadEntry(0)
        // Entries are passed oldest first.
        val choices = computerFeedbackChoices(listOf(entry("old", """["A","B","C"]"""), entry("new", """["D","E","F"]""")))
        // Four choices result: all three from the newer entry, then the first of the older one.
        assertEquals(listOf("D", "E", "F", "A"), choices.map { it.query })
    }
}
