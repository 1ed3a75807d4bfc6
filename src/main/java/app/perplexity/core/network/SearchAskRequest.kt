/*
 * Request body that pairs a query, serialized under the key query_str, with its params.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchAskRequest(
    @SerialName("query_str") val query: String,
    val params: SearchAskParams
)
