package app.perplexity.core.auth

/**
 * An [AuthSession] whose credentials can be replaced or cleared, optionally only when the
 * session still matches an expected snapshot.
 */
public interface MutableAuthSession : AuthSession {
    public fun acceptToken(token: String)

    public fun acceptCredentials(credentials: AuthCredentials)

    public fun clear()

    /**
     * Applies only while the session still matches expected; the Boolean reports whether it did.
     */
    public fun acceptCredentialsIfUnchanged(
        expected: AuthSessionSnapshot,
        credentials: AuthCredentials,
    ): Boolean

    public fun clearIfUnchanged(expected: AuthSessionSnapshot): Boolean
}
