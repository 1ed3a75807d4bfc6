/*
 * Identifiers returned by a successful ask, held as plain strings.
 */
package app.perplexity.core.network

data class ComputerAskResult(
    val backendUuid: String,
    val contextUuid: String,
)
