/*
 * Handles streamed events from one computer-ask request. Each Progress or Complete event is first
 * cached in the repository as a provisional entry, keyed by backend UUID and carrying the
 * request's query, and is then re-emitted downstream as the matching ComputerTaskCreationUpdate.
 * The cache write finishes before the downstream sees the update.
 */
package app.perplexity.core.data

import app.perplexity.core.network.ComputerAskRequest
import app.perplexity.core.network.RemoteComputerAskEvent
import kotlinx.coroutines.flow.FlowCollector

internal class TaskCreationCollector(
    private val repository: NetworkComputerRepository,
    private val request: ComputerAskRequest,
    private val downstream: FlowCollector<ComputerTaskCreationUpdate>
) : FlowCollector<RemoteComputerAskEvent> {
    override suspend fun emit(value: RemoteComputerAskEvent) {
        when (value) {
            is RemoteComputerAskEvent.Progress -> {
                // Every progress event overwrites the provisional entry with its latest status and
                // JSON.
                repository.cacheProvisional(value.backendUuid, request.query, value.status, value.json)
                downstream.emit(
                    ComputerTaskCreationUpdate.Progress(
                        backendUuid = value.backendUuid,
                        contextUuid = value.contextUuid,
                        status = value.status,
                        json = value.json
                    )
                )
            }

            is RemoteComputerAskEvent.Complete -> {
                // Complete takes its UUIDs from the nested result and caches an empty string in
                // place of a progress status.
                repository.cacheProvisional(value.result.backendUuid, request.query, "", value.json)
                downstream.emit(
                    ComputerTaskCreationUpdate.Complete(
                        task = ComputerTaskCreated(
                            backendUuid = value.result.backendUuid,
                            contextUuid = value.result.contextUuid
                        ),
                        json = value.json
                    )
                )
            }
        }
    }
}
