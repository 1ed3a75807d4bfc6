/*
 * Captures token, generation and last refresh time; AuthCoordinator compares snapshots by
 * data-class equality, and toString hides the token.
 */
package app.perplexity.core.auth

data class AuthSessionSnapshot(
    val token: String?,
    val generation: Long,
    val lastRefreshElapsedRealtimeNanos: Long? = null,
) {
    override fun toString(): String =
        "AuthSessionSnapshot(token=[REDACTED], generation=$generation, " +
            "lastRefreshElapsedRealtimeNanos=$lastRefreshElapsedRealtimeNanos)"
}
