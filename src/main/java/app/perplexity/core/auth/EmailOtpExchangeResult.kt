/*
 * Two possible results: usable credentials, or a challenge token that is replaced by a placeholder
 * in toString output.
 */
package app.perplexity.core.auth

sealed interface EmailOtpExchangeResult {
    data class Credentials(
        val credentials: AuthCredentials,
    ) : EmailOtpExchangeResult

    class AdditionalVerificationRequired(
        internal val challengeToken: String,
    ) : EmailOtpExchangeResult {
        override fun toString(): String = "AdditionalVerificationRequired(challengeToken=[REDACTED])"
    }
}
