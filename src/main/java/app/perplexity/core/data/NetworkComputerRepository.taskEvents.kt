package app.perplexity.core.data

import app.perplexity.core.network.ComputerAskClient
import app.perplexity.core.network.ComputerAskRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun NetworkComputerRepository.taskEvents(
    mode: TaskMode,
    client: ComputerAskClient,
    request: ComputerAskRequest,
): Flow<ComputerTaskCreationUpdate> = flow {
    // The access check runs inside the flow, so it repeats on every collection and its failure
    // reaches the collector.
    if (mode == TaskMode.COMPUTER) {
        requireComputerAccess()
    }
    client.events(request).collect(TaskCreationCollector(this@taskEvents, request, this))
}
