/*
 * Keeps a remote recent-thread-updates stream subscribed until the coroutine is cancelled,
 * forwarding converted updates to the receiving collector. RecentUpdateCollector resets the shared
 * LongRef delay to 1000 ms on each update; a failed subscription sleeps for the current delay and
 * then doubles it.
 */
package app.perplexity.core.data

import app.perplexity.core.network.RecentThreadUpdatesClient
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

internal suspend fun FlowCollector<ComputerThreadRecentUpdate>.observeRecentUpdates(
    client: RecentThreadUpdatesClient
) {
    val retryDelayMillis = Ref.LongRef().apply {
        element = 1000L
    }
    // Normal completion of the stream is not a failure, so it resubscribes immediately.
    while (currentCoroutineContext().isActive) {
        try {
            client.updates().collect(
                RecentUpdateCollector(
                    retryDelayMillis = retryDelayMillis,
                    downstream = this@observeRecentUpdates
                )
            )
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation ends the loop rather than being retried as a failure.
            throw cancellation
        } catch (exception: Exception) {
            // Exponential backoff, capped at 30 seconds.
            delay(retryDelayMillis.element)
            retryDelayMillis.element = (retryDelayMillis.element * 2).coerceAtMost(30000L)
        }
    }
}
