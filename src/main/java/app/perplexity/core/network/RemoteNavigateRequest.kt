/*
 * Serializable navigate request body: cacheKey is sent as "cache_key", and provider defaults to
 * "v2".
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteNavigateRequest(
    val query: String,
    @SerialName("cache_key") val cacheKey: String,
    val provider: String = "v2",
)
