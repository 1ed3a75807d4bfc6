/*
 * Defines the streaming chat interface and the helpers that read loosely shaped JSON from
 * search-ask events. mergeCapability folds each update's identifiers into the capability needed to
 * continue a thread. The JsonElement extensions walk arbitrary nesting to pull out answer text,
 * sources, follow-up suggestions and markdown blocks. Each walker recurses through arrays and
 * objects, skips only specific keys, and returns results in traversal order without removing
 * duplicates.
 */
package app.perplexity.core.data

import app.perplexity.core.network.RemoteSearchAskEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Chat operations against Perplexity.
 */
interface ChatRepository {
    /**
     * Streams updates for a single user question, optionally continuing [previous].
     */
    fun ask(
        query: String,
        frontendUuid: String,
        androidDeviceId: String,
        timezone: String,
        language: String,
        previous: ChatThreadCapability? = null,
        modelPreference: String = "",
    ): Flow<ChatStreamUpdate>

    /** Returns the selectable models; by default only the default model. */
    suspend fun loadModels(): Result<List<ChatModel>> = Result.success(listOf(ChatModel("", "Best")))
}

/**
 * Each event field overrides the previous value field by field. If backendUuid, contextUuid or
 * readWriteToken ends up blank, previous is returned as it is, so a null previous plus an event
 * carrying only backendUuid yields null. The cursor falls back to the previous cursor and may stay
 * null.
 */
internal fun mergeCapability(
    previous: ChatThreadCapability?,
    event: RemoteSearchAskEvent.Update,
): ChatThreadCapability? {
    val backendUuid = event.backendUuid ?: previous?.backendUuid
    val contextUuid = event.contextUuid ?: previous?.contextUuid
    val readWriteToken = event.readWriteToken ?: previous?.readWriteToken
    if (backendUuid.isNullOrBlank() || contextUuid.isNullOrBlank() || readWriteToken.isNullOrBlank()) {
        return previous
    }
    return ChatThreadCapability(
        backendUuid = backendUuid,
        contextUuid = contextUuid,
        readWriteToken = readWriteToken,
        cursor = event.cursor ?: previous?.cursor,
    )
}

// Tries "answer", then "chunks", then "text", then the first nested value with a non-blank answer.
internal fun JsonElement.answerText(): String {
    // A primitive gives its content, with JSON null giving "". An array concatenates its
    // children's answers with no separator.
    return when (val json = this) {
        is JsonPrimitive -> json.contentOrNull.orEmpty()
        is JsonArray -> json.joinToString("") { it.answerText() }
        is JsonObject -> {
            (json["answer"]?.text() ?: "")
                .ifBlank {
                    // Chunks are read with text(), so only primitive chunks add text; object
                    // chunks contribute empty strings.
                    val chunks = json["chunks"] as? JsonArray
                    chunks?.joinToString("") { it.text() } ?: ""
                }
                .ifBlank { json["text"]?.text() ?: "" }
                .ifBlank {
                    // As a last resort, the object's values are searched recursively in insertion
                    // order, and the first non-blank answer wins.
                    json.values.firstNotNullOfOrNull { value ->
                        value.answerText().takeIf { it.isNotBlank() }
                    }.orEmpty()
                }
        }
    }
}

internal fun JsonElement.collectSources(): List<ChatSource> {
    fun source(value: JsonObject): ChatSource? {
        val url = value["url"]?.text().orEmpty()
        if (!url.startsWith("http")) return null
        val title = value["name"]?.text().orEmpty()
            .ifBlank { value["title"]?.text().orEmpty() }
            .ifBlank { url }
        return ChatSource(
            title = title,
            url = url,
            snippet = value["snippet"]?.text().orEmpty(),
        )
    }

    fun walk(value: JsonElement): List<ChatSource> = when (value) {
        is JsonArray -> value.flatMap(::walk)
        is JsonObject -> {
            // An object can be a source and also contain nested sources; the parent comes before
            // its children.
            val own = source(value)?.let(::listOf) ?: emptyList()
            // The meta_data and images subtrees are skipped entirely.
            val nested = value.entries
                .filterNot { entry -> entry.key == "meta_data" || entry.key == "images" }
                .flatMap { (_, child) -> walk(child) }
            own + nested
        }
        else -> emptyList()
    }
    return walk(this)
}

internal fun JsonElement.collectFollowUps(): List<String> {
    val directKeys = setOf(
        "followups",
        "related_queries",
        "related_query_items",
        "in_context_suggestions",
        "pending_followups",
    )

    fun walk(value: JsonElement): List<String> = when (value) {
        is JsonArray -> value.flatMap(::walk)
        is JsonObject -> {
            // Results follow the order of directKeys, not the JSON order. A non-array value under
            // a direct key is ignored, and it is not walked further.
            val direct = directKeys.flatMap { key ->
                (value[key] as? JsonArray)?.mapNotNull { it.followUpText() }.orEmpty()
            }
            val nested = value.entries
                .filterNot { it.key in directKeys }
                .flatMap { walk(it.value) }
            direct + nested
        }
        else -> emptyList()
    }
    return walk(this)
}

/**
 * A primitive gives its content. An object gives the first non-blank value among the listed keys.
 * Anything else gives null.
 */
private fun JsonElement.followUpText(): String? {
    val raw = when (val value = this) {
        is JsonPrimitive -> value.contentOrNull
        is JsonObject -> sequenceOf("query", "query_str", "text", "title", "label")
            .mapNotNull { key -> value[key]?.text() }
            .firstOrNull { it.isNotBlank() }
        else -> null
    }
    // Whitespace-only results become null, which the caller's mapNotNull drops.
    return raw?.trim()?.takeIf { it.isNotEmpty() }
}

internal fun JsonElement.collectMarkdownAnswers(): List<String> {
    fun walk(value: JsonElement): List<String> = when (value) {
        is JsonArray -> value.flatMap(::walk)
        is JsonObject -> {
            // Only an object-valued markdown_block is read. Because that key is then excluded from
            // the nested walk, its contents are not collected a second time.
            val direct = (value["markdown_block"] as? JsonObject)
                ?.answerText()
                ?.takeIf { it.isNotBlank() }
                ?.let(::listOf)
                .orEmpty()
            val nested = value.entries
                .filterNot { it.key == "markdown_block" }
                .flatMap { (_, child) -> walk(child) }
            direct + nested
        }
        else -> emptyList()
    }
    return walk(this)
}

/**
 * Objects, arrays and JSON null give ""; numbers and booleans give their literal text.
 */
internal fun JsonElement.text(): String = (this as? JsonPrimitive)?.contentOrNull.orEmpty()
