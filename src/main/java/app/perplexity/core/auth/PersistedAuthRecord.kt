/*
 * Credentials paired with an optional elapsed-realtime nanosecond timestamp.
 */
package app.perplexity.core.auth

public data class PersistedAuthRecord(
    public val credentials: AuthCredentials,
    public val lastRefreshElapsedRealtimeNanos: Long?,
)
