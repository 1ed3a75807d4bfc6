/*
 * Lists the screen and lifecycle events that ConnectorViewModel.dispatch turns into connector
 * screen state changes.
 */
package app.perplexity.feature.connectors

sealed interface ConnectorIntent {
    data object Load : ConnectorIntent
    data class Connect(val id: String) : ConnectorIntent
    data object BrowserOpened : ConnectorIntent
    data object BrowserOpenFailed : ConnectorIntent
    data object AppResumed : ConnectorIntent
    data object Retry : ConnectorIntent
}
