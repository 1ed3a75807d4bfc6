/*
 * Serializable response whose perplexity_jwt field maps to token; toString prints a placeholder
 * instead of the token.
 */
package app.perplexity.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteJwtTokenResponse(
    @SerialName("perplexity_jwt")
    val token: String
) {
    override fun toString(): String = "RemoteJwtTokenResponse(token=[REDACTED])"
}
