/*
 * Holds the redirect_url from a connect response; decoding fails if that key is absent.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteConnectorConnectResponse(
    @SerialName("redirect_url")
    val redirectUrl: String,
)
