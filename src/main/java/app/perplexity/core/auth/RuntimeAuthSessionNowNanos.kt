package app.perplexity.core.auth

/** Monotonic nanosecond time source backed by [monotonicNowNanos]. */
internal object RuntimeAuthSessionNowNanos : () -> Long {
    /**
     * Readings are monotonic, so only differences between two calls carry meaning.
     */
    override fun invoke(): Long = monotonicNowNanos()
}
