/*
 * Sorts refresh failures into kinds: AuthCoordinator clears the session on Unauthorized, reports
 * Transient as retryable, and treats any other failure as PermanentFailure.
 */
package app.perplexity.core.auth

sealed class AuthRefreshException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    class Unauthorized : AuthRefreshException("Authentication refresh was unauthorized")

    class Transient(cause: Throwable? = null) : AuthRefreshException(
        message = "Authentication refresh temporarily failed",
        cause = cause,
    )

    class Permanent(message: String) : AuthRefreshException(message)
}
