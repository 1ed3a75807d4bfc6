/*
 * Converts each remote entry-creation event into a ComputerEntryCreationEvent with the same
 * context UUID, entry UUID and timestamp, and forwards it downstream.
 */
package app.perplexity.core.data

import app.perplexity.core.network.RemoteEntryCreationEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class EntryCreationCollector(
    private val retryDelayMillis: Ref.LongRef,
    private val downstream: FlowCollector<ComputerEntryCreationEvent>
) : FlowCollector<RemoteEntryCreationEvent> {
    override suspend fun emit(value: RemoteEntryCreationEvent) {
        // A received event means the connection is healthy again, so the backoff starts over.
        retryDelayMillis.element = 1000L
        downstream.emit(
            ComputerEntryCreationEvent(
                contextUuid = value.contextUuid,
                entryUuid = value.entryUuid,
                timestampUs = value.timestampUs
            )
        )
    }
}
