/*
 * Deserializes a JSON body whose sources array becomes a RemoteConnector list.
 */
package app.perplexity.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteConnectorsResponse(
    val sources: List<RemoteConnector>,
)
