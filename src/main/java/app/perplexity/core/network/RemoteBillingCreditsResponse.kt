/*
 * Models a billing credits payload decoded with kotlinx.serialization, mapping snake_case JSON
 * keys to properties.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the balance is required, as a Double; the other Int amounts default to null when their keys
 * are missing.
 */
@Serializable
data class RemoteBillingCreditsResponse(
    @SerialName("balance_cents")
    val balanceCents: Double,
    @SerialName("current_period_purchased_cents")
    val currentPeriodPurchasedCents: Int? = null,
    @SerialName("spending_limit_cents")
    val spendingLimitCents: Int? = null,
    @SerialName("global_cap_cents")
    val globalCapCents: Int? = null,
)
