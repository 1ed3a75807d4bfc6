/*
 * Holds the signed-in token and cookie as state flows. It restores them from a credential store
 * when constructed and writes each change to that store before updating memory. Every public
 * operation is synchronized on the instance. Each successful accept or clear increments a
 * generation counter, so a caller holding a snapshot can use the IfUnchanged methods to apply a
 * change only if nothing changed in between. Blank tokens and cookies become null, and a blank
 * token signs the session out.
 */
package app.perplexity.core.auth

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Session kept in memory and persisted through an encrypted credential store.
 *
 * Every change bumps a generation counter so callers can apply updates only when
 * the session has not changed since they took a snapshot.
 */
internal class SecurePersistentAuthSession(
    private val credentialStore: PersistentAuthCredentialStore,
    private val elapsedRealtimeNanos: () -> Long = ::monotonicNowNanos,
) : MutableAuthSession {
    /**
     * Persists through a private SharedPreferences file wrapped in the encrypted store, and uses
     * the default monotonic clock.
     */
    constructor(context: Context) : this(
        EncryptedPreferencesCredentialStore(
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
        ),
    )

    private val mutableToken: MutableStateFlow<String?>
    private val mutableCookie: MutableStateFlow<String?>
    private val mutableAuthenticated: MutableStateFlow<Boolean>
    /**
     * Monotonic time of the last accepted credentials. It is null when signed out or when nothing
     * was restored, and clear resets it.
     */
    private var lastRefreshElapsedRealtimeNanos: Long?
    private var generation = 0L

    override val token: StateFlow<String?>
    override val cookie: StateFlow<String?>
    override val isAuthenticated: StateFlow<Boolean>

    init {
        val restored = credentialStore.read()
        // Blank restored values become null, so a stored empty token does not count as signed in.
        mutableToken = MutableStateFlow(restored?.credentials?.token?.takeUnless(String::isBlank))
        mutableCookie = MutableStateFlow(restored?.credentials?.cookie?.takeUnless(String::isBlank))
        lastRefreshElapsedRealtimeNanos = restored?.lastRefreshElapsedRealtimeNanos
        // Authentication depends only on the token being present; a cookie alone never marks the
        // session authenticated.
        mutableAuthenticated = MutableStateFlow(mutableToken.value != null)
        token = mutableToken.asStateFlow()
        cookie = mutableCookie.asStateFlow()
        isAuthenticated = mutableAuthenticated.asStateFlow()
    }

    @Synchronized
    override fun snapshot(): AuthSessionSnapshot = AuthSessionSnapshot(
        token = mutableToken.value,
        generation = generation,
        lastRefreshElapsedRealtimeNanos = lastRefreshElapsedRealtimeNanos,
    )

    @Synchronized
    override fun acceptToken(token: String) {
        acceptCredentials(AuthCredentials(token = token))
    }

    @Synchronized
    override fun acceptCredentials(credentials: AuthCredentials) {
        val newToken = credentials.token.takeUnless(String::isBlank)
        // A blank token signs the session out rather than storing an empty credential.
        if (newToken == null) {
            clear()
            return
        }
        val newCookie = credentials.cookie?.takeUnless(String::isBlank)
        val refreshedAt = elapsedRealtimeNanos()
        // The store is written first, and check throws IllegalStateException if the write reports
        // failure. In that case the generation, the flows and the timestamp keep their old values.
        check(
            credentialStore.write(
                PersistedAuthRecord(
                    credentials = AuthCredentials(token = newToken, cookie = newCookie),
                    lastRefreshElapsedRealtimeNanos = refreshedAt,
                ),
            ),
        ) { "Authentication credentials could not be persisted" }
        generation += 1
        mutableToken.value = newToken
        mutableCookie.value = newCookie
        lastRefreshElapsedRealtimeNanos = refreshedAt
        mutableAuthenticated.value = true
    }

    @Synchronized
    override fun acceptCredentialsIfUnchanged(
        expected: AuthSessionSnapshot,
        credentials: AuthCredentials,
    ): Boolean {
        // Only generation and token are compared. For example, a snapshot taken at generation 3
        // fails here once another accept or clear has moved it to 4, and nothing is written.
        if (generation != expected.generation || mutableToken.value != expected.token) return false
        acceptCredentials(credentials)
        return true
    }

    @Synchronized
    override fun clearIfUnchanged(expected: AuthSessionSnapshot): Boolean {
        // Unlike acceptCredentialsIfUnchanged, this compares the whole snapshot, including the
        // refresh timestamp. Calling snapshot re-enters the same monitor, which JVM locks allow.
        if (snapshot() != expected) return false
        clear()
        return true
    }

    @Synchronized
    override fun clear() {
        // Clearing the store comes first, so a failure throws and leaves the in-memory session
        // signed in.
        check(credentialStore.clear()) { "Authentication credentials could not be cleared" }
        generation += 1
        mutableToken.value = null
        mutableCookie.value = null
        lastRefreshElapsedRealtimeNanos = null
        mutableAuthenticated.value = false
    }

    private companion object {
        const val PREFERENCES_NAME = "secure_auth_session"
    }
}
