/*
 * Holds a space decoded from JSON with kotlinx.serialization, mapping snake_case keys to camelCase
 * properties.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only uuid and title lack defaults, so decoding fails if either is absent; threads stays null
 * when omitted.
 */
@Serializable
data class RemoteSpace(
    val uuid: String,
    val title: String,
    val description: String = "",
    val emoji: String = "",
    val slug: String = "",
    val access: Int = 0,
    @SerialName("updated_datetime") val updatedDatetime: String = "",
    @SerialName("thread_count") val threadCount: Int = 0,
    @SerialName("page_count") val pageCount: Int = 0,
    val instructions: String = "",
    val threads: List<RemoteSpaceThread>? = null,
)
