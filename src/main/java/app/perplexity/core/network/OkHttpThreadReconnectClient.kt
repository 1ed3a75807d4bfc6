/*
 * Reopens the event stream of an existing thread, identified by its backend UUID, and exposes it
 * as a Flow. `reconnect` posts an empty JSON object with the provider's auth headers to a path
 * that ends in that UUID. Each SSE event is turned by `parseThreadReconnectSseEvent` into an emit,
 * end or ignore action. A stream reset or a plain server close completes the flow normally, while
 * other failures fail it. Collector cancellation cancels the EventSource.
 */
package app.perplexity.core.network

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

class OkHttpThreadReconnectClient(
    private val client: OkHttpClient,
    private val headersProvider: AuthHeadersProvider,
    private val baseUrl: String = "https://www.perplexity.ai/",
) : ThreadReconnectClient {
    /**
     * Only parsing needs this instance because the request body is a fixed literal, so only
     * unknown keys are configured.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun reconnect(backendUuid: String): Flow<RemoteThreadReconnectEvent> = callbackFlow {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/rest/sse/perplexity_ask/reconnect/$backendUuid")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .apply {
                headersProvider.headers().forEach { (name, value) -> header(name, value) }
            }
            .build()

        val source = EventSources.createFactory(client).newEventSource(
            request,
            object : EventSourceListener() {
                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    // A parser exception fails the flow with that exception. The `return` leaves
                    // `onEvent` before the `when` can act on anything.
                    when (val action = runCatching { parseThreadReconnectSseEvent(type, data, json) }.getOrElse {
                        close(it)
                        return
                    }) {
                        is ThreadReconnectSseAction.Emit -> trySend(action.event)
                        // Unlike the ask client, End here closes the flow without emitting an
                        // item.
                        ThreadReconnectSseAction.End -> close()
                        // Ignored events are dropped and the stream is left open.
                        ThreadReconnectSseAction.Ignore -> Unit
                    }
                }

                override fun onFailure(eventSource: EventSource, throwable: Throwable?, response: Response?) {
                    // A stream reset ends the flow normally instead of failing it.
                    if (throwable?.javaClass?.simpleName == "StreamResetException") {
                        // The match is on the simple class name only, so a class of that name from
                        // any package counts.
                        close()
                        return
                    }
                    // Other failures fail the flow. With no throwable, a synthetic error carries
                    // the status code, or "null" if there was no response.
                    close(throwable ?: IllegalStateException("Thread reconnect SSE failed: HTTP ${response?.code}"))
                }

                // A stream the server ends without an end event also ends the flow.
                override fun onClosed(eventSource: EventSource) {
                    close()
                }
            },
        )
        // Keeps the producer alive until close or cancellation, then cancels the source so the
        // HTTP call stops.
        awaitClose { source.cancel() }
    }
}
