/*
 * Exposes a server-sent-event stream of recent thread updates as a cold Flow, opening a fresh
 * OkHttp event source with auth headers on each collection. Listener callbacks feed the flow's
 * channel: message events are decoded and sent, and an end-of-stream event or a server close
 * completes the flow. Any failure fails the flow.
 */
package app.perplexity.core.network

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

class OkHttpRecentThreadUpdatesClient(
    private val client: OkHttpClient,
    private val headersProvider: AuthHeadersProvider,
    private val endpoint: String = "https://www.service.example/rest/sse/recent_thread_updates",
) : RecentThreadUpdatesClient {
    private val json = Json { ignoreUnknownKeys = true }

    override fun updates(): Flow<RemoteThreadRecentUpdate> = callbackFlow {
        val request = Request.Builder()
            .url(endpoint)
            .apply {
                // With no .get() call here, Request.Builder falls back to its default method of
                // GET.
                headersProvider.headers().forEach { (name, value) -> header(name, value) }
            }
            .build()

        val source = EventSources.createFactory(client).newEventSource(
            request,
            object : EventSourceListener() {
                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    when (type) {
                        // Events without an explicit type are treated as messages.
                        "message", null -> {
                            // A payload that fails to decode is skipped rather than failing the
                            // flow.
                            json.runCatching { decodeFromString<RemoteThreadRecentUpdate>(data) }
                                .onSuccess { trySend(it) }
                        }
                        "end_of_stream" -> close()
                    }
                }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    // Every failure, including a reset stream, reaches the collector as an error.
                    // When there is no throwable, the message carries the HTTP status, or "null"
                    // if no response arrived.
                    close(t ?: IllegalStateException("Recent thread updates SSE failed: HTTP ${response?.code}"))
                }

                override fun onClosed(eventSource: EventSource) {
                    close()
                }
            },
        )

        // Without awaitClose the callbackFlow block would return and end the flow at once; the
        // cleanup cancels the source once the collector stops.
        awaitClose { source.cancel() }
    }
}
