/*
 * Keeps a remote entry-creation stream subscribed until the coroutine is cancelled, pushing
 * converted events into the receiving collector. One LongRef holds the retry delay:
 * EntryCreationCollector sets it to 1000 ms on every event, and each failed subscription waits
 * that long before doubling it.
 */
package app.perplexity.core.data

import app.perplexity.core.network.EntryCreationEventsClient
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

internal suspend fun FlowCollector<ComputerEntryCreationEvent>.observeEntryCreations(
    client: EntryCreationEventsClient
) {
    val retryDelayMillis = Ref.LongRef().apply {
        element = 1000L
    }
    // A stream that completes normally is collected again at once, with no delay.
    while (currentCoroutineContext().isActive) {
        try {
            client.events().collect(
                EntryCreationCollector(
                    retryDelayMillis = retryDelayMillis,
                    downstream = this@observeEntryCreations
                )
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            // Exponential backoff, capped at 30 seconds.
            delay(retryDelayMillis.element)
            // Failure waits run 1000, 2000, 4000, 8000, 16000, then 30000 ms, because 32000 is
            // capped.
            retryDelayMillis.element = (retryDelayMillis.element * 2).coerceAtMost(30000L)
        }
    }
}
