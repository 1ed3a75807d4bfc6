/*
 * Emits, for each upstream map, the value under threadId; a missing key and a key mapped to null
 * both emit null.
 */
package app.perplexity.core.data

import kotlinx.coroutines.flow.FlowCollector

internal class ProvisionalTaskThreadIdCollector(
    private val downstream: FlowCollector<ComputerThreadEntry?>,
    private val threadId: String
) : FlowCollector<Map<String, ComputerThreadEntry?>> {
    override suspend fun emit(value: Map<String, ComputerThreadEntry?>) {
        downstream.emit(value[threadId])
    }
}
