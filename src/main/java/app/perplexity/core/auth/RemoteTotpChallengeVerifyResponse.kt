package app.perplexity.core.auth

import kotlinx.serialization.Serializable

/**
 * Challenge verify response.
 *
 * [token] is redacted in [toString].
 */
@Serializable
public data class RemoteTotpChallengeVerifyResponse(
    public val status: String? = null,
    public val token: String? = null,
) {
    /**
     * Stops the generated data-class toString from printing the token; status stays readable.
     */
    override fun toString(): String = "RemoteTotpChallengeVerifyResponse(status=$status, token=[REDACTED])"
}
