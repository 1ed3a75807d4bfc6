/*
 * Serializable request body carrying a Google auth token under the key google_auth_token; toString
 * masks the token.
 */
package app.perplexity.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class RemoteExchangeOAuthTokenRequest(
    @SerialName("google_auth_token")
    val googleAuthToken: String
) {
    override fun toString(): String = "RemoteExchangeOAuthTokenRequest(googleAuthToken=[REDACTED])"
}
