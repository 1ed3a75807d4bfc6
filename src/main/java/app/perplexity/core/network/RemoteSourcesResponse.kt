/*
 * Decodes a JSON object whose results array stays as raw JSON elements.
 */
package app.perplexity.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Callers must decode each entry, since results keeps no typed fields.
 */
@Serializable data class RemoteSourcesResponse(val results: List<JsonElement>)
