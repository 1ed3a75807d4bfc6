/*
 * Serializable paging and search parameters; the defaults request the first five tasks with no
 * search term.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteListComputerTasksRequest(
    val offset: Int = 0,
    val limit: Int = 5,
    @SerialName("search_term") val searchTerm: String? = null,
)
