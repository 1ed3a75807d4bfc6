/*
 * Models an access decision decoded from JSON, mapping snake_case keys onto Kotlin properties.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only can_use_computer must be present; other missing keys take their defaults, and the nullable
 * fields let an absent value differ from false.
 */
@Serializable
data class RemoteAsiAccessDecisionResponse(
    @SerialName("can_use_computer")
    val canUseComputer: Boolean,
    @SerialName("can_access_org_credits_page")
    val canAccessOrgCreditsPage: Boolean = false,
    @SerialName("can_enable_topup")
    val canEnableTopup: Boolean = false,
    @SerialName("budget_type")
    val budgetType: String? = null,
    @SerialName("is_out_of_budget")
    val isOutOfBudget: Boolean? = null,
)
