/*
 * Deserializable model entry; absent JSON fields default to empty strings, and absent
 * computer_effort becomes null.
 */
package app.perplexity.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteModel(
    val label: String = "",
    val provider: String = "",
    @SerialName("computer_effort") val computerEffort: ComputerEffortConfig? = null,
)
