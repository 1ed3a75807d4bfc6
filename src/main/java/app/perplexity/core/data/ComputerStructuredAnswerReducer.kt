/*
 * Accumulates JSON documents per intended usage across reduce calls and converts them into answer
 * blocks. Each payload may replace the usage list, then each block replaces or patches its usage's
 * document, recording which field it came from. currentWorkflow and currentPlan read this shared
 * state, so they see only payloads already reduced.
 */
package app.perplexity.core.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class ComputerStructuredAnswerReducer {
    /**
     * Sets output order; when empty, the documents' insertion order is used instead.
     */
    private var usages: List<String> = emptyList()
    private val documents = linkedMapOf<String, JsonElement>()
    private val fields = linkedMapOf<String, String>()

    fun reduce(payload: JsonObject): List<ComputerStructuredAnswerBlock> {
        // A new usage list drops documents that are no longer referenced.
        payload.findArray("structured_answer_block_usages")?.let { array ->
            usages = array.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            documents.keys.retainAll(usages.toSet())
            fields.keys.retainAll(usages.toSet())
        }
        for (item in payload.findArray("blocks").orEmpty()) {
            val block = item as? JsonObject ?: continue
            val usage = (block["intended_usage"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            if (usage.isBlank()) continue
            val value = if (block["diff_block"] is JsonObject) {
                // Diff blocks patch the stored document for this usage.
                val diff = block["diff_block"] as JsonObject
                // A diff without a patches array leaves both the stored document and field
                // unchanged.
                val patches = diff["patches"] as? JsonArray ?: continue
                (diff["field"] as? JsonPrimitive)?.contentOrNull?.let { fields[usage] = it }
                applyJsonPatch(documents[usage] ?: JsonObject(emptyMap()), patches)
            } else {
                val field = structuredFieldForUsage(usage, block)
                fields[usage] = field
                // The field name is already recorded even when the block lacks that field and the
                // old document is kept.
                block[field] ?: continue
            }
            documents[usage] = value
        }
        return (usages.ifEmpty { documents.keys.toList() }).mapNotNull { usage ->
            documents[usage]?.let { it.toStructuredAnswerBlock(usage, fields[usage].orEmpty()) }
        }
    }

    /**
     * Takes the latest-inserted workflow_block usage; replacing a document keeps its original
     * position in the linked map.
     */
    fun currentWorkflow(): ComputerWorkflow? =
        documents.entries.lastOrNull { fields[it.key] == "workflow_block" }?.value?.let { (it as? JsonObject)?.toWorkflow() }

    fun currentPlan(): ComputerPlan? =
        documents.entries.lastOrNull { fields[it.key] == "plan_block" }?.value?.let { (it as? JsonObject)?.toPlan() }
}
