package app.perplexity.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Model configuration response: remote models keyed by string plus
 * the list of computer model configurations.
 */
@Serializable
data class ModelConfigResponse(
    val models: Map<String, RemoteModel> = emptyMap(),
    @SerialName("computer_config") val computerConfig: List<ComputerModelConfig> = emptyList(),
)
