/*
 * Groups client identification strings, each with a default value.
 */
package app.perplexity.core.network

/**
 * When clientVersion is not passed, it takes the given appVersion, since a Kotlin default can read
 * parameters declared before it.
 */
data class PerplexityClientMetadata(
    val appVersion: String = "0.1.0",
    val clientVersion: String = appVersion,
    val clientName: String = "Perplexity-Android",
    val clientEnvironment: String = "prod",
    val apiClient: String = "android",
    val apiVersion: String = "2.17",
    val userAgentProduct: String = "PerplexityDemo",
)
