/*
 * Serializable record that links an entry UUID to a context UUID, with a Long timestamp, all under
 * snake_case JSON keys.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both UUIDs are plain Strings, so deserialization does not check their format.
 */
@Serializable
data class RemoteEntryCreationEvent(
    @SerialName("context_uuid") val contextUuid: String,
    @SerialName("entry_uuid") val entryUuid: String,
    @SerialName("timestamp_us") val timestampUs: Long,
)
