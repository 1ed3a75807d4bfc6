/*
 * Serializable record of one recent thread change; context_uuid and updated_at have no defaults,
 * so decoding fails without them, while title, status and answer_preview fall back to null.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteThreadRecentUpdate(
    @SerialName("context_uuid") val contextUuid: String,
    val title: String? = null,
    val status: String? = null,
    @SerialName("answer_preview") val answerPreview: String? = null,
    @SerialName("updated_at") val updatedAt: Long,
)
