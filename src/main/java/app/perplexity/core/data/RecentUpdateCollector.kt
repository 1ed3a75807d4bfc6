package app.perplexity.core.data

import app.perplexity.core.network.RemoteThreadRecentUpdate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps remote thread updates to the app's type, keeping contextUuid. It also resets
 * the retry delay shared with the reconnect loop.
 */
internal class RecentUpdateCollector(
    private val retryDelayMillis: Ref.LongRef,
    private val downstream: FlowCollector<ComputerThreadRecentUpdate>
) : FlowCollector<RemoteThreadRecentUpdate> {
    override suspend fun emit(value: RemoteThreadRecentUpdate) {
        // A received update means the connection is healthy again, so the backoff starts over.
        retryDelayMillis.element = 1000L
        // Resetting before forwarding means the delay is reset even if downstream throws.
        downstream.emit(
            ComputerThreadRecentUpdate(
                contextUuid = value.contextUuid,
                title = value.title,
                status = value.status,
                answerPreview = value.answerPreview,
                updatedAt = value.updatedAt
            )
        )
    }
}
