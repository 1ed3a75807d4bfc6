package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A thread that lives under a Space. */
@Serializable
data class RemoteSpaceThread(
    val uuid: String,
    @SerialName("context_uuid") val contextUuid: String = "",
    @SerialName("read_write_token") val readWriteToken: String = "",
    val title: String = "",
    @SerialName("query_str") val query: String = "",
    @SerialName("answer_preview") val answerPreview: String = "",
    val status: String = "",
)
