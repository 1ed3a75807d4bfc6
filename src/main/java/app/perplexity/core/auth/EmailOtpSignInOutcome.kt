/*
 * Either a payload-free signed-in marker, or a pending verification carrying an internal challenge
 * token that toString hides.
 */
package app.perplexity.core.auth

public sealed interface EmailOtpSignInOutcome {
    public data object SignedIn : EmailOtpSignInOutcome

    public class AdditionalVerificationRequired(
        internal val challengeToken: String,
    ) : EmailOtpSignInOutcome {
        override fun toString(): String = "AdditionalVerificationRequired(challengeToken=[REDACTED])"
    }
}
