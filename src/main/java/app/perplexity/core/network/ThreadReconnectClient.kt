/*
 * Declares a client that reconnects to a thread by backend id as a flow of events, and parses one
 * server-sent event into an action. A "message" event must hold a JSON object. A failed status
 * raises ComputerAskFailedException, and otherwise the final_sse_message flag chooses between
 * FinalEntry and Diff. An "end_of_stream" event maps to End, and any other type, including null,
 * is ignored.
 */
package app.perplexity.core.network

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

interface ThreadReconnectClient {
    fun reconnect(backendUuid: String): Flow<RemoteThreadReconnectEvent>
}

internal fun parseThreadReconnectSseEvent(
    type: String?,
    data: String,
    json: Json = Json { ignoreUnknownKeys = true }
): ThreadReconnectSseAction = when (type) {
    "message" -> {
        // Data that is valid JSON but not an object throws IllegalArgumentException.
        val payload = json.parseToJsonElement(data) as? JsonObject
            ?: throw IllegalArgumentException("Thread reconnect message must be a JSON object")
        // The status match ignores case, so "FAILED" also counts as a failure.
        if (payload["status"]?.jsonPrimitive?.contentOrNull?.equals("failed", ignoreCase = true) == true) {
            val code = payload["error_code"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // The first non-blank of the three keys is used, then the code, then the default
            // message; {"status":"failed","error_code":"E1"} yields message "E1".
            val message = sequenceOf("error_message", "message", "detail")
                .mapNotNull { payload[it]?.jsonPrimitive?.contentOrNull }
                .firstOrNull { it.isNotBlank() }
                ?: code.ifBlank { "Computer request failed" }
            throw ComputerAskFailedException(code, message)
        }
        ThreadReconnectSseAction.Emit(
            if (payload["final_sse_message"]?.jsonPrimitive?.booleanOrNull == true) {
                RemoteThreadReconnectEvent.FinalEntry(payload)
            } else {
                // A missing or non-true final_sse_message leads here.
                RemoteThreadReconnectEvent.Diff(payload)
            }
        )
    }
    "end_of_stream" -> ThreadReconnectSseAction.End
    else -> ThreadReconnectSseAction.Ignore
}
