/*
 * Holds one immutable snapshot of the connectors screen, replaced by copy whenever
 * ConnectorViewModel handles an intent.
 */
package app.perplexity.feature.connectors

import app.perplexity.core.data.ConnectorInfo

data class ConnectorUiState(
    val connectors: List<ConnectorInfo> = emptyList(),
    val loading: Boolean = false,
    val connectingId: String? = null,
    val error: String? = null,
    val browserUrl: String? = null,
    val awaitingBrowserReturn: Boolean = false,
)
