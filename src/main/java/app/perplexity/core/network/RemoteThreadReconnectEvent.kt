/*
 * Sealed event type whose two cases each wrap a raw JsonObject, so an exhaustive when needs just
 * Diff and FinalEntry branches.
 */
package app.perplexity.core.network

import kotlinx.serialization.json.JsonObject

sealed interface RemoteThreadReconnectEvent {
    data class Diff(val json: JsonObject) : RemoteThreadReconnectEvent
    data class FinalEntry(val json: JsonObject) : RemoteThreadReconnectEvent
}
