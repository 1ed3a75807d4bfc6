/*
 * Decodes the OTP sign-in reply; each field defaults to null, so a body missing any key still
 * decodes.
 */
package app.perplexity.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OTP sign-in response.
 *
 * [token] and [challengeToken] are redacted in [toString].
 */
@Serializable
public data class RemoteSignInWithOtpResponse(
    public val status: String? = null,
    public val token: String? = null,
    @SerialName("challenge_token") public val challengeToken: String? = null,
) {
    /**
     * Replaces the generated data-class toString so logs show status but neither token value.
     */
    override fun toString(): String =
        "RemoteSignInWithOtpResponse(status=$status, token=[REDACTED], challengeToken=[REDACTED])"
}
