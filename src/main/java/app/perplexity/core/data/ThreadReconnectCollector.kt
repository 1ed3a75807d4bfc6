/*
 * Turns each reconnect event for a thread into one ComputerThreadReconnectUpdate. A final event is
 * parsed directly into a thread entry. Diff events pass through a shared
 * ComputerStructuredAnswerReducer, which also supplies the workflow and plan when the diff omits
 * them.
 */
package app.perplexity.core.data

import app.perplexity.core.network.RemoteThreadReconnectEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ThreadReconnectCollector(
    private val downstream: FlowCollector<ComputerThreadReconnectUpdate>,
    private val structuredReducer: ComputerStructuredAnswerReducer
) : FlowCollector<RemoteThreadReconnectEvent> {
    override suspend fun emit(value: RemoteThreadReconnectEvent) {
        val update = when (value) {
            is RemoteThreadReconnectEvent.FinalEntry -> ComputerThreadReconnectUpdate.Final(
                entry = value.json.toComputerThreadEntry(0)
            )

            is RemoteThreadReconnectEvent.Diff -> {
                // reduce runs first, so the fallbacks below are read only after this diff has been
                // handed to the reducer.
                val answerBlocks = structuredReducer.reduce(value.json)
                ComputerThreadReconnectUpdate.Diff(
                    workflow = value.json.findObject("workflow_block")?.toWorkflow()
                        ?: structuredReducer.currentWorkflow(),
                    structuredAnswerBlocks = answerBlocks,
                    plan = value.json.findObject("plan_block")?.toPlan()
                        ?: structuredReducer.currentPlan()
                )
            }
        }
        downstream.emit(update)
    }
}
