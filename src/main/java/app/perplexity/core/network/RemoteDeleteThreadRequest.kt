/*
 * Serializable request body that carries an entry UUID and a read-write token, mapped to
 * snake_case JSON keys through SerialName.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteDeleteThreadRequest(
    @SerialName("entry_uuid") val entryUuid: String,
    @SerialName("read_write_token") val readWriteToken: String,
)
