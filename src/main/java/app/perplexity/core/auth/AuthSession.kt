package app.perplexity.core.auth

import android.os.SystemClock
import kotlinx.coroutines.flow.StateFlow

/**
 * Blank token or cookie values count as absent, so the header helpers return null instead of
 * "Bearer " or an empty cookie.
 */
interface AuthSession {
    val token: StateFlow<String?>
    val cookie: StateFlow<String?>
    val isAuthenticated: StateFlow<Boolean>

    /** Formats the stored token for the HTTP Authorization header. */
    fun authorizationHeader(): String? =
        token.value?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

    /** Returns the current cookie header value. */
    fun cookieHeader(): String? = cookie.value?.takeIf { it.isNotBlank() }

    /** Returns a snapshot of the current session state. */
    fun snapshot(): AuthSessionSnapshot
}

/** Returns a monotonic timestamp that is unaffected by wall-clock changes. */
fun monotonicNowNanos(): Long =
    try {
        SystemClock.elapsedRealtimeNanos()
    } catch (e: RuntimeException) {
        // Fallback where SystemClock throws, as on plain JVM tests. Its readings are not
        // comparable with elapsedRealtime.
        System.nanoTime()
    }
