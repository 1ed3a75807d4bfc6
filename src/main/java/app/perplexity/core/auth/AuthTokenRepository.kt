/*
 * Defines the credential source AuthCoordinator calls; only Google exchange and refresh must be
 * implemented, while email OTP and TOTP default to failed Results carrying
 * UnsupportedOperationException. resultPreservingCancellation wraps a suspend block into a Result
 * but rethrows cancellation, so a cancelled coroutine stops instead of being reported as an
 * ordinary failure.
 */
package app.perplexity.core.auth

import java.util.concurrent.CancellationException

/**
 * Obtains and refreshes authentication credentials.
 */
interface AuthTokenRepository {
    suspend fun exchangeGoogleToken(googleAuthToken: String): Result<AuthCredentials>

    /**
     * The default returns a failure instead of throwing, so callers meet the unsupported case on
     * the same fold path as network errors.
     */
    suspend fun requestEmailOtp(email: String): Result<Unit> =
        Result.failure(UnsupportedOperationException("Email OTP is not supported"))

    suspend fun exchangeEmailOtp(
        email: String,
        otp: String,
    ): Result<EmailOtpExchangeResult> =
        Result.failure(UnsupportedOperationException("Email OTP is not supported"))

    suspend fun verifyTotpChallenge(
        challengeToken: String,
        code: String,
    ): Result<AuthCredentials> =
        Result.failure(UnsupportedOperationException("TOTP verification is not supported"))

    suspend fun refresh(authorization: String): Result<AuthCredentials>
}

/**
 * Converts recoverable failures to [Result] while allowing coroutine cancellation to continue
 * through structured concurrency.
 */
internal suspend fun <T> resultPreservingCancellation(
    block: suspend () -> T,
): Result<T> =
    try {
        Result.success(block())
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Throwable) {
        Result.failure(failure)
    }
