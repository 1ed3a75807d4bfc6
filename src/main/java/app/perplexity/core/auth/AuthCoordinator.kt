/*
 * Coordinates sign-in, token refresh and logout over a repository, a mutable session and a
 * lifecycle hook. Sign-in flows that can be abandoned capture a generation counter and a session
 * snapshot under one lock before their network call, then commit credentials only if neither has
 * changed. Refresh measures the snapshot's age on an injected monotonic clock and commits new
 * credentials only if the session is unchanged, clearing it on an unauthorized reply. Lifecycle
 * hooks run after commits or clears, and their failures are swallowed.
 */
package app.perplexity.core.auth

import java.util.concurrent.CancellationException

class AuthCoordinator(
    private val repository: AuthTokenRepository,
    private val session: MutableAuthSession,
    private val lifecycle: AuthRefreshLifecycle = AuthRefreshLifecycle.None,
    private val elapsedRealtimeNanos: () -> Long = ::monotonicNowNanos
) {
    /**
     * Guards signInGeneration and the check-then-commit steps in guarded, persistIfCurrent and
     * ifCurrent, so no check can interleave with invalidatePendingSignIn.
     */
    private val signInLock = Any()
    private var signInGeneration = 0L

    /**
     * Commits with no generation or snapshot check, so invalidatePendingSignIn does not stop a
     * Google exchange already in flight.
     */
    suspend fun exchangeGoogleToken(googleAuthToken: String): Result<Unit> =
        repository.exchangeGoogleToken(googleAuthToken).fold(
            onSuccess = { credentials -> persistImmediately(credentials) },
            onFailure = { failure -> Result.failure(failure) }
        )

    suspend fun requestEmailOtp(email: String): Result<Unit> = repository.requestEmailOtp(email)

    /**
     * In the challenge branch nothing is written to the session; the challenge token is returned
     * only while the guard still matches.
     */
    suspend fun exchangeEmailOtp(email: String, otp: String): Result<EmailOtpSignInOutcome> =
        guarded(operation = { repository.exchangeEmailOtp(email, otp) }) { guard, response ->
            when (response) {
                is EmailOtpExchangeResult.Credentials -> persistIfCurrent(
                    guard = guard,
                    credentials = response.credentials,
                    outcome = EmailOtpSignInOutcome.SignedIn
                )

                is EmailOtpExchangeResult.AdditionalVerificationRequired -> ifCurrent(guard) {
                    EmailOtpSignInOutcome.AdditionalVerificationRequired(
                        challengeToken = response.challengeToken
                    )
                }
            }
        }

    suspend fun verifyTotpChallenge(challengeToken: String, code: String): Result<Unit> =
        guarded(operation = { repository.verifyTotpChallenge(challengeToken, code) }) { guard, credentials ->
            persistIfCurrent(guard = guard, credentials = credentials, outcome = Unit)
        }

    /**
     * Invalidates only an in-flight credential acquisition.
     */
    fun invalidatePendingSignIn() {
        // A guard taken at generation 3 fails its later check once this bump makes the counter 4,
        // while the current session is left untouched.
        synchronized(signInLock) {
            signInGeneration += 1L
        }
    }

    /**
     * Refreshes regardless of age; every outcome other than Refreshed, Superseded included,
     * becomes a failed Result.
     */
    suspend fun refresh(): Result<Unit> {
        val snapshot = session.snapshot()
        val authorization = snapshot.token
            ?.takeIf { token -> token.isNotBlank() }
            ?.let { token -> "Bearer $token" }
            ?: return Result.failure(IllegalStateException("Cannot refresh an unauthenticated session"))
        return when (val outcome = refreshSnapshot(snapshot, authorization, clearUnauthorized = true)) {
            AuthRefreshOutcome.Refreshed -> Result.success(Unit)
            else -> Result.failure(AuthRefreshOutcomeException(outcome))
        }
    }

    suspend fun refreshIfStale(): AuthRefreshOutcome {
        val snapshot = session.snapshot()
        val token = snapshot.token
            ?.takeIf { value -> value.isNotBlank() }
            ?: return AuthRefreshOutcome.Unauthenticated

        // Example: refreshed at 5,000 ns and now at 5,000 + 72,000,000,000,000 ns gives an age
        // equal to STALE_AFTER_NANOS, which is not below it, so a refresh runs; a missing
        // timestamp or a negative age also forces one.
        val age = snapshot.lastRefreshElapsedRealtimeNanos?.let { refreshedAt ->
            elapsedRealtimeNanos() - refreshedAt
        }
        // A token such as "a-b-c-d-e", with no dots and four hyphens, is refreshed even when it is
        // not stale.
        val requiresExchangeForActiveSession = token.requiresBusinessJwtExchange()
        if (!requiresExchangeForActiveSession && age != null && age >= 0L && age < STALE_AFTER_NANOS) {
            return AuthRefreshOutcome.Fresh
        }
        return refreshSnapshot(
            snapshot = snapshot,
            authorization = "Bearer $token",
            clearUnauthorized = true
        )
    }

    /**
     * The session is cleared before the hook runs, so a failing hook cannot leave credentials in
     * place.
     */
    fun logout() {
        session.clear()
        cancelRefreshSafely()
    }

    /**
     * The lifecycle hook runs only after the session accepted the credentials; errors from
     * acceptCredentials become a failed Result.
     */
    private fun persistImmediately(credentials: AuthCredentials): Result<Unit> =
        try {
            session.acceptCredentials(credentials)
            scheduleAuthenticatedSafely()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }

    private suspend fun <T, R> guarded(
        operation: suspend () -> Result<T>,
        onSuccess: (SignInGuard, T) -> Result<R>
    ): Result<R> {
        // Generation and snapshot are read together under the lock so both describe one moment
        // before the suspending operation runs.
        val guard = synchronized(signInLock) {
            SignInGuard(generation = signInGeneration, session = session.snapshot())
        }
        return operation().fold(
            onSuccess = { value -> onSuccess(guard, value) },
            onFailure = { failure -> Result.failure(failure) }
        )
    }

    /**
     * Throwing inside the lock lets the catch below turn both mismatch cases into failed Results;
     * the hook runs outside the lock and only after a successful commit.
     */
    private fun <T> persistIfCurrent(
        guard: SignInGuard,
        credentials: AuthCredentials,
        outcome: T
    ): Result<T> =
        try {
            synchronized(signInLock) {
                if (signInGeneration != guard.generation) {
                    throw IllegalStateException("Sign-in operation is no longer current")
                }
                // Fails when acceptCredentialsIfUnchanged rejects the commit because the session
                // differs from the snapshot taken in guarded.
                if (!session.acceptCredentialsIfUnchanged(guard.session, credentials)) {
                    throw IllegalStateException("Authentication session changed during sign-in")
                }
            }
            scheduleAuthenticatedSafely()
            Result.success(outcome)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }

    private fun <T> ifCurrent(guard: SignInGuard, block: () -> T): Result<T> =
        synchronized(signInLock) {
            if (signInGeneration == guard.generation && session.snapshot() == guard.session) {
                Result.success(block())
            } else {
                Result.failure(IllegalStateException("Sign-in operation is no longer current"))
            }
        }

    /**
     * Never throws except on cancellation: repository exceptions and session write errors become
     * TransientFailure, a committed result becomes Refreshed, and a session changed since the
     * snapshot yields Superseded.
     */
    private suspend fun refreshSnapshot(
        snapshot: AuthSessionSnapshot,
        authorization: String,
        clearUnauthorized: Boolean
    ): AuthRefreshOutcome {
        val result = try {
            repository.refresh(authorization)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            return AuthRefreshOutcome.TransientFailure
        }
        return result.fold(
            onSuccess = { credentials ->
                try {
                    if (session.acceptCredentialsIfUnchanged(snapshot, credentials)) {
                        AuthRefreshOutcome.Refreshed
                    } else {
                        AuthRefreshOutcome.Superseded
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    AuthRefreshOutcome.TransientFailure
                }
            },
            onFailure = { failure ->
                when (failure) {
                    is CancellationException -> throw failure

                    is AuthRefreshException.Unauthorized -> {
                        // With clearUnauthorized false the unauthorized reply is reported but the
                        // session is kept.
                        if (!clearUnauthorized) {
                            return@fold AuthRefreshOutcome.Unauthorized
                        }
                        runCatching {
                            // Clears only if the session still equals the snapshot, so a stale
                            // refresh cannot wipe a newer sign-in; scheduled work is cancelled
                            // only after a real clear.
                            if (session.clearIfUnchanged(snapshot)) {
                                cancelRefreshSafely()
                                AuthRefreshOutcome.UnauthorizedCleared
                            } else {
                                AuthRefreshOutcome.Superseded
                            }
                        }.getOrDefault(AuthRefreshOutcome.TransientFailure)
                    }

                    is AuthRefreshException.Transient -> AuthRefreshOutcome.TransientFailure
                    else -> AuthRefreshOutcome.PermanentFailure
                }
            }
        )
    }

    /**
     * Hook failures are discarded so scheduling problems never fail a completed sign-in.
     */
    private fun scheduleAuthenticatedSafely() {
        runCatching { lifecycle.onAuthenticated() }
    }

    private fun cancelRefreshSafely() {
        runCatching { lifecycle.onLoggedOut() }
    }

    private data class SignInGuard(
        val generation: Long,
        val session: AuthSessionSnapshot
    ) {
        /**
         * Hides the snapshot, whose own toString would still expose generation and timing.
         */
        override fun toString(): String = "SignInGuard(generation=$generation, session=[REDACTED])"
    }

    /**
     * 20 × 3,600 × 1,000,000,000 = 72,000,000,000,000 ns, well within Long range.
     */
    private companion object {
        // 20 hours
        const val STALE_AFTER_NANOS: Long = 20L * 60L * 60L * 1_000_000_000L
    }
}

/** True for tokens that are not JWT-shaped (fewer than two dots) but contain exactly four hyphens. */
internal fun String.requiresBusinessJwtExchange(): Boolean =
    count { it == '.' } < 2 && count { it == '-' } == 4
