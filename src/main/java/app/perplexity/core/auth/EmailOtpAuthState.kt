/*
 * Lists the states the controller publishes. Error records which step failed or was called without
 * what it needs.
 */
package app.perplexity.core.auth

sealed interface EmailOtpAuthState {
    data object Idle : EmailOtpAuthState
    data object SendingCode : EmailOtpAuthState
    data object AwaitingCode : EmailOtpAuthState
    data object VerifyingCode : EmailOtpAuthState
    data object AwaitingTotp : EmailOtpAuthState
    data object VerifyingTotp : EmailOtpAuthState
    data object SignedIn : EmailOtpAuthState
    data class Error(val step: EmailOtpStep) : EmailOtpAuthState
}
