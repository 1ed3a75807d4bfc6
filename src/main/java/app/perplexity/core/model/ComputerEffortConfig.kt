/*
 * Serializable reasoning-effort settings: the permitted effort names and the one to use by
 * default.
 */
package app.perplexity.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys use snake_case; a missing key decodes to an empty list or "medium".
 */
@Serializable
data class ComputerEffortConfig(
    @SerialName("allowed_reasoning_efforts") val allowed: List<String> = emptyList(),
    @SerialName("default_reasoning_effort") val default: String = "medium",
)
