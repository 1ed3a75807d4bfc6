/*
 * Serializable request body of text fields, emoji and an integer access value.
 */
package app.perplexity.core.network

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization leaves the defaulted source and version out of the JSON unless the Json
 * instance enables encodeDefaults.
 */
@Serializable
data class RemoteCreateSpaceRequest(
    val title: String,
    val description: String,
    val emoji: String,
    val instructions: String,
    val access: Int,
    val source: String = "android",
    val version: String = "2.17",
)
