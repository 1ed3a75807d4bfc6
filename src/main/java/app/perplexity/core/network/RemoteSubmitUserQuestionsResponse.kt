/*
 * Serializable reply carrying an optional status and backend_uuid; missing JSON keys decode to
 * null.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteSubmitUserQuestionsResponse(
    val status: String? = null,
    @SerialName("backend_uuid") val backendUuid: String? = null,
)
