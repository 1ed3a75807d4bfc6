package app.perplexity.core.data

/**
 * A connector and its connection state.
 */
data class ConnectorInfo(
    val id: String,
    val name: String,
    val description: String,
    val iconUrl: String?,
    val connected: Boolean,
    val popular: Boolean,
)
