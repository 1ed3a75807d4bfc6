@file:JvmName("AuthTokenRepositoryKt")

package app.perplexity.core.auth

import java.util.concurrent.CancellationException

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
        // Must come before the Throwable catch, so a cancelled coroutine stops instead of turning
        // into a failed Result.
        throw cancellation
    } catch (failure: Throwable) {
        Result.failure(failure)
    }
