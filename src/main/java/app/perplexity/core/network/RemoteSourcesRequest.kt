/*
 * Paged sources request that serializes entryUuid as entry_uuid, with page defaulting to 1 and
 * limit to 20.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteSourcesRequest(
    @SerialName("entry_uuid") val entryUuid: String,
    val page: Int = 1,
    val limit: Int = 20,
)
