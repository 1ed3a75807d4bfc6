/*
 * Events of a remote search-ask exchange, where End carries no data and Update carries the event's
 * fields.
 */
package app.perplexity.core.network

import kotlinx.serialization.json.JsonObject

sealed interface RemoteSearchAskEvent {
    data object End : RemoteSearchAskEvent
    /**
     * Only final and json are required; the identifiers, token, cursor and status may each be
     * null.
     */
    data class Update(
        val backendUuid: String?,
        val contextUuid: String?,
        val readWriteToken: String?,
        val cursor: String?,
        val status: String?,
        val final: Boolean,
        val json: JsonObject,
    ) : RemoteSearchAskEvent
}
