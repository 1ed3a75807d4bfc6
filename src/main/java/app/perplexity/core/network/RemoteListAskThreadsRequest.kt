/*
 * Serializable paging, sort-order and optional filter parameters for listing ask threads.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteListAskThreadsRequest(
    val ascending: Boolean,
    val limit: Int,
    val offset: Int,
    // ---- Optional filters ----
    @SerialName("search_term") val searchTerm: String? = null,
    @SerialName("thread_type_filter") val threadTypeFilter: String? = null,
    @SerialName("exclude_asi") val excludeAsi: Boolean? = null,
)
