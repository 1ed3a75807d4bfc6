/*
 * Serializable orchestrator model and effort settings, tagged with a format version.
 */
package app.perplexity.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing version decodes as 1, but the two orchestrator fields have no default, so decoding
 * needs both keys present.
 */
@Serializable
data class ComputerModeConfig(
    val version: Int = 1,
    @SerialName("orchestrator_model") val orchestratorModel: String,
    @SerialName("orchestrator_effort") val orchestratorEffort: String,
)
