/*
 * Serializable navigate response that keeps the classifier and each hit as untyped JsonElement
 * values, alongside the provider string.
 */
package app.perplexity.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RemoteNavigateResponse(
    val classifier: JsonElement,
    val hits: List<JsonElement>,
    val provider: String,
)
