package app.perplexity.core.data

/** Entries of a Computer thread plus paging marker. */
data class ComputerThreadDetail(
    val entries: List<ComputerThreadEntry>,
    val hasNextPage: Boolean,
    val nextCursor: String?,
    val creditsUsed: String? = null,
    val workedFor: String? = null,
)
