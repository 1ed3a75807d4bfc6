/*
 * Turns server-sent event frames of a search ask stream into RemoteSearchAskEvent values. A
 * "message" frame becomes an Update, or throws ComputerAskFailedException when its status is
 * failed. An "end_of_stream" frame becomes End, and any other type yields null.
 */
package app.perplexity.core.network

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

interface SearchAskClient {
    fun ask(request: SearchAskRequest): Flow<RemoteSearchAskEvent>
}

internal fun parseSearchAskSseEvent(
    type: String?,
    data: String,
    json: Json = Json { ignoreUnknownKeys = true }
): RemoteSearchAskEvent? = when (type) {
    "message" -> {
        // Data that is valid JSON but not an object is rejected here.
        val message = json.parseToJsonElement(data) as? JsonObject
            ?: throw IllegalArgumentException("Search ask message must be a JSON object")
        // A missing status counts as not failed, and "FAILED" in any case counts as failed.
        if (message["status"]?.jsonPrimitive?.contentOrNull.equals("failed", ignoreCase = true)) {
            val code = message["error_code"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // Example: error_code "E1" with a blank message gives detail "E1", since blank values
            // are skipped.
            val detail = listOf("error_message", "message", "detail")
                .asSequence()
                .mapNotNull { key -> message[key]?.jsonPrimitive?.contentOrNull }
                .firstOrNull { it.isNotBlank() }
                ?: code.ifBlank { "Search request failed" }
            throw ComputerAskFailedException(errorCode = code, message = detail)
        }
        // Absent or non-boolean final_sse_message gives final false, and the whole object is kept
        // in json.
        RemoteSearchAskEvent.Update(
            backendUuid = message["backend_uuid"]?.jsonPrimitive?.contentOrNull,
            contextUuid = message["context_uuid"]?.jsonPrimitive?.contentOrNull,
            readWriteToken = message["read_write_token"]?.jsonPrimitive?.contentOrNull,
            cursor = message["cursor"]?.jsonPrimitive?.contentOrNull,
            status = message["status"]?.jsonPrimitive?.contentOrNull,
            final = message["final_sse_message"]?.jsonPrimitive?.booleanOrNull == true,
            json = message
        )
    }
    "end_of_stream" -> RemoteSearchAskEvent.End
    else -> null
}
