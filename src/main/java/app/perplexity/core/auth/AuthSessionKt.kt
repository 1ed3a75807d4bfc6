@file:JvmName("AuthSessionKt")

package app.perplexity.core.auth

import android.os.SystemClock

/** Returns a monotonic timestamp that is unaffected by wall-clock changes. */
fun monotonicNowNanos(): Long =
    try {
        SystemClock.elapsedRealtimeNanos()
    } catch (e: RuntimeException) {
        // Fallback where SystemClock throws, as on plain JVM tests. Its readings are not
        // comparable with elapsedRealtime.
        System.nanoTime()
    }
