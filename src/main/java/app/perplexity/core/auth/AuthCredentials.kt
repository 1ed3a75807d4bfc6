/*
 * Holds a token and optional cookie, and toString hides both values.
 */
package app.perplexity.core.auth

data class AuthCredentials(
    val token: String,
    val cookie: String? = null,
) {
    override fun toString(): String =
        "AuthCredentials(token=[REDACTED], cookie=[REDACTED])"
}
