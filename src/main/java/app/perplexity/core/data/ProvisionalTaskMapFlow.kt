/*
 * Narrows an upstream map flow to the entry stored under one thread ID, emitting one value per map
 * and null when the key is absent.
 */
package app.perplexity.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProvisionalTaskMapFlow(
    private val upstream: Flow<Map<String, ComputerThreadEntry?>>,
    private val threadId: String
) : Flow<ComputerThreadEntry?> {
    override suspend fun collect(collector: FlowCollector<ComputerThreadEntry?>) {
        upstream.collect(
            ProvisionalTaskThreadIdCollector(
                downstream = collector,
                threadId = threadId
            )
        )
    }
}
