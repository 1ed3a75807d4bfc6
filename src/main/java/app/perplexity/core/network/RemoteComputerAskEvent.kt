/*
 * Models events of a computer ask stream, either progress updates or a final result, each keeping
 * its raw JSON text.
 */
package app.perplexity.core.network

/**
 * Because the interface is sealed, a when over these events can cover both cases without an else
 * branch.
 */
sealed interface RemoteComputerAskEvent {
    data class Progress(
        val frontendUuid: String,
        val backendUuid: String,
        val contextUuid: String,
        val status: String,
        val json: String,
    ) : RemoteComputerAskEvent
    data class Complete(val result: ComputerAskResult, val json: String) : RemoteComputerAskEvent
}
