package app.perplexity.core.auth

/** Steps of the email OTP sign-in flow. */
public enum class EmailOtpStep {
    /**
     * Reordering entries changes their ordinals and compareTo results.
     */
    REQUEST_CODE,
    VERIFY_CODE,
    VERIFY_TOTP,
}
