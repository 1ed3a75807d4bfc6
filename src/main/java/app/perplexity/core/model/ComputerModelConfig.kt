package app.perplexity.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A model entry from the `computer_config` field of [ModelConfigResponse].
 * The label falls back to the model name when absent.
 */
@Serializable
data class ComputerModelConfig(
    val model: String,
    val label: String = model,
    @SerialName("subscription_tier") val subscriptionTier: String? = null,
    @SerialName("is_default") val isDefault: Boolean = false,
)
