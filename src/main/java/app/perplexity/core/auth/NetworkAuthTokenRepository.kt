/*
 * Turns authentication API responses into credentials for Google token exchange, email
 * one-time-code sign-in with an optional TOTP step, and token refresh. Sign-in paths that get back
 * a temporary token send it to the refresh endpoint as a bearer header and build credentials from
 * that response. The sign-in methods run inside resultPreservingCancellation. Refresh instead maps
 * status codes and exceptions to Unauthorized, Transient or Permanent failures itself.
 */
package app.perplexity.core.auth

import java.io.IOException
import java.util.concurrent.CancellationException

import okhttp3.Cookie

import retrofit2.Response

class NetworkAuthTokenRepository(private val api: AuthApi) : AuthTokenRepository {

    private companion object {
        const val TOTP_CHALLENGE_REQUIRED = "totp_challenge_required"
    }

    override suspend fun exchangeGoogleToken(googleAuthToken: String) = resultPreservingCancellation {
        credentials(api.exchange(RemoteExchangeOAuthTokenRequest(googleAuthToken)))
    }

    override suspend fun requestEmailOtp(email: String) = resultPreservingCancellation {
        val response = api.requestEmailOtp(email, true)
        check(response.isSuccessful) { "Authentication request failed" }
    }

    override suspend fun exchangeEmailOtp(email: String, otp: String) = resultPreservingCancellation {
        val response = api.signInWithOtp(RemoteSignInWithOtpRequest(email, otp))
        check(response.isSuccessful) { "Authentication request failed" }
        val body = checkNotNull(response.body()) { "Authentication response was empty" }

        // With this status the body carries a challenge token instead of a session token. The
        // caller must then pass that token and the user's code to verifyTotpChallenge.
        if (body.status == TOTP_CHALLENGE_REQUIRED) {
            EmailOtpExchangeResult.AdditionalVerificationRequired(
                checkNotNull(body.challengeToken?.takeIf { it.isNotBlank() }) {
                    "Additional verification response was incomplete"
                }
            )
        } else {
            val temporaryToken = checkNotNull(body.token?.takeIf { it.isNotBlank() }) {
                "Authentication response did not contain a token"
            }
            // The token from OTP sign-in is only temporary, so the final credentials come from the
            // refresh response.
            EmailOtpExchangeResult.Credentials(credentials(api.refresh("Bearer $temporaryToken")))
        }
    }

    override suspend fun verifyTotpChallenge(challengeToken: String, code: String) = resultPreservingCancellation {
        val response = api.verifyTotpChallenge(RemoteTotpChallengeVerifyRequest(challengeToken, code))
        check(response.isSuccessful) { "Authentication request failed" }
        val temporaryToken = checkNotNull(response.body()?.token?.takeIf { it.isNotBlank() }) {
            "Authentication response did not contain a token"
        }
        credentials(api.refresh("Bearer $temporaryToken"))
    }

    override suspend fun refresh(authorization: String) =
        try {
            val response = api.refresh(authorization)
            // Order matters: 401, 408 and 429 are tested before the general 4xx range. So 429 is
            // Transient and 403 is Permanent.
            when {
                response.code() == 401 -> Result.failure(AuthRefreshException.Unauthorized())
                response.code() == 408 || response.code() == 429 || response.code() >= 500 ->
                    Result.failure(AuthRefreshException.Transient())
                response.code() in 400..499 ->
                    Result.failure(AuthRefreshException.Permanent("Authentication refresh failed with HTTP ${response.code()}"))
                // This catches remaining non-2xx codes, such as 3xx, as Permanent.
                !response.isSuccessful ->
                    Result.failure(AuthRefreshException.Permanent("Authentication refresh failed with HTTP ${response.code()}"))
                else -> runCatching {
                    credentials(response)
                }.fold(
                    onSuccess = { Result.success(it) },
                    onFailure = {
                        Result.failure(AuthRefreshException.Permanent("Authentication refresh response was invalid"))
                    },
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation is never turned into a failure Result. It must precede the
            // Throwable catch.
            throw error
        } catch (error: IOException) {
            // Network errors are Transient and keep their cause.
            Result.failure(AuthRefreshException.Transient(error))
        } catch (_: Throwable) {
            Result.failure(AuthRefreshException.Permanent("Authentication refresh protocol failed"))
        }

    /**
     * Throws IllegalStateException on a non-2xx response or a missing or blank token. Callers turn
     * that into a failure.
     */
    private fun credentials(response: Response<RemoteJwtTokenResponse>): AuthCredentials {
        check(response.isSuccessful) { "Authentication request failed with HTTP ${response.code()}" }
        val token = checkNotNull(response.body()?.token?.takeIf { it.isNotBlank() }) {
            "Authentication response did not contain a token"
        }
        // Set-Cookie headers are parsed against the request URL and joined, for example into "a=1;
        // b=2". With no cookies the joined string is empty, and it becomes null.
        val cookieHeader = Cookie.parseAll(
            /* url = */ response.raw().request.url,
            /* headers = */ response.headers(),
        )
            .joinToString("; ") { "${it.name}=${it.value}" }
            .ifBlank { null }
        return AuthCredentials(token, cookieHeader)
    }
}
