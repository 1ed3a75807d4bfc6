/*
 * Sends an ask either as one Result-wrapped call or as a stream of events.
 */
package app.perplexity.core.network

import kotlinx.coroutines.flow.Flow

interface ComputerAskClient {
    suspend fun ask(request: ComputerAskRequest): Result<ComputerAskResult>

    fun events(request: ComputerAskRequest): Flow<RemoteComputerAskEvent>
}
