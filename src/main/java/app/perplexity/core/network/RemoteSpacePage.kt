package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A page of a Space; updatedDatetime is -1 when the payload omits it.
@Serializable
data class RemoteSpacePage(
    val uuid: String,
    val slug: String = "",
    val title: String = "",
    val description: String = "",
    val summary: String? = null,
    @SerialName("updated_datetime") val updatedDatetime: Long = -1L,
)
