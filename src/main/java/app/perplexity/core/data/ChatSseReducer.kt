/*
 * Folds a stream of search-ask update events into one running chat state and returns a full
 * ChatStreamUpdate snapshot after each event. Within reduce, answer candidates are tried in order:
 * top-level text, then usage-keyed blocks, then structured answer blocks, then markdown answers.
 * Each non-blank candidate overwrites the previous one, so the last one found wins. Sources and
 * follow-ups are replaced only by non-empty lists. State lives in the instance, so one reducer
 * serves one stream, and end() marks it complete.
 */
package app.perplexity.core.data

import app.perplexity.core.network.RemoteSearchAskEvent
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class ChatSseReducer {
    private var capability: ChatThreadCapability? = null
    private var complete = false
    /**
     * Holds the last document for each intended_usage, kept across events so that a later diff
     * block can patch it.
     */
    private val documents = linkedMapOf<String, JsonElement>()
    private val structuredReducer = ComputerStructuredAnswerReducer()
    private var answer = ""
    private var sources: List<ChatSource> = emptyList()
    private var followUps: List<String> = emptyList()
    /**
     * Starts as PENDING; an event with a null status keeps the previous one.
     */
    private var status = "PENDING"

    fun reduce(event: RemoteSearchAskEvent.Update): ChatStreamUpdate {
        capability = mergeCapability(capability, event)
        status = event.status ?: status
        // Once any event is final, later events cannot clear this flag.
        complete = complete || event.final
        event.json["text"]
            ?.let { payload -> payload.text().takeIf(String::isNotBlank) }
            ?.let { answer = it }
        reduceBlocks(event.json)

        // A failing structured reducer counts as no blocks. The list is reversed so the newest
        // eligible block wins, and a block with a blank answer falls back to its joined chunks.
        runCatching { structuredReducer.reduce(event.json) }
            .getOrElse { emptyList() }
            .asReversed()
            .firstNotNullOfOrNull { block ->
                val blockText = block.answer.ifBlank { block.chunks.joinToString("") }
                blockText.takeIf {
                    it.isNotBlank() &&
                        (block.kind == ComputerStructuredAnswerKind.MARKDOWN ||
                            block.kind == ComputerStructuredAnswerKind.PLAN ||
                            block.id.contains("ask_text"))
                }
            }
            ?.let { answer = it }

        event.json.collectMarkdownAnswers()
            .lastOrNull(String::isNotBlank)
            ?.let { answer = it }

        event.json.collectSources().takeIf(List<ChatSource>::isNotEmpty)?.let {
            // Duplicate urls are dropped, keeping the first occurrence.
            sources = it.distinctBy(ChatSource::url)
        }
        event.json.collectFollowUps().takeIf(List<String>::isNotEmpty)?.let {
            followUps = it.distinct()
        }

        return snapshot()
    }

    fun end(): ChatStreamUpdate {
        complete = true
        return snapshot()
    }

    private fun reduceBlocks(payload: JsonObject) {
        (payload["blocks"] as? JsonArray)
            .orEmpty()
            .forEach { block ->
                val blockObject = block as? JsonObject ?: return@forEach
                // Blocks without an intended_usage have no key to store under, so they are
                // skipped.
                val usage = blockObject["intended_usage"]?.text().orEmpty()
                if (usage.isBlank()) return@forEach

                // A diff block patches the stored document; otherwise the first other field is the document.
                val document = (blockObject["diff_block"] as? JsonObject)?.let { diff ->
                    val patches = diff["patches"] as? JsonArray ?: return@forEach
                    // The first diff for a usage patches an empty object.
                    applyJsonPatch(documents[usage] ?: JsonObject(emptyMap()), patches)
                } ?: blockObject.entries
                    .firstOrNull { (name, _) -> name != "intended_usage" }
                    ?.value
                    ?: return@forEach

                documents[usage] = document

                // Only ask_text documents supply answer text here, while sources and follow-ups
                // come from any document.
                if (usage.contains("ask_text")) {
                    document.answerText().takeIf(String::isNotBlank)?.let { answer = it }
                }
                document.collectSources().takeIf(List<ChatSource>::isNotEmpty)?.let {
                    sources = it.distinctBy(ChatSource::url)
                }
                document.collectFollowUps().takeIf(List<String>::isNotEmpty)?.let {
                    followUps = it.distinct()
                }
            }
    }

    private fun snapshot(): ChatStreamUpdate =
        ChatStreamUpdate(
            answer = answer,
            sources = sources,
            followUps = followUps,
            capability = capability,
            status = status,
            complete = complete,
        )
}
