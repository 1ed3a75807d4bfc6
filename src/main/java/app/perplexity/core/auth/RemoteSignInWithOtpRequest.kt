/*
 * Serializable sign-in body holding email and OTP; toString masks both values.
 */
package app.perplexity.core.auth

import kotlinx.serialization.Serializable

@Serializable
class RemoteSignInWithOtpRequest(
    val email: String,
    val otp: String
) {
    override fun toString(): String = "RemoteSignInWithOtpRequest(email=[REDACTED], otp=[REDACTED])"
}
