package app.perplexity.core.data

/** Credit wallet snapshot; amounts are in cents. */
data class BillingCreditsInfo(
    val balanceCents: Double,
    val currentPeriodPurchasedCents: Int?,
    val spendingLimitCents: Int?,
    val globalCapCents: Int?,
)
