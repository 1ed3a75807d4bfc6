/*
 * Serializes a TOTP challenge check as challenge_token and code; both must be non-null strings.
 */
package app.perplexity.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Challenge verify request.
 */
@Serializable
public class RemoteTotpChallengeVerifyRequest(
    @SerialName("challenge_token") public val challengeToken: String,
    public val code: String,
) {
    /**
     * Prints fixed placeholders so neither value reaches logs.
     */
    override fun toString(): String =
        "RemoteTotpChallengeVerifyRequest(challengeToken=[REDACTED], code=[REDACTED])"
}
