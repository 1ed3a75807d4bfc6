/*
 * Turns a server-sent-event stream into a cold Flow of decoded entry creation events. Each
 * collection builds an authenticated GET request, opens a new OkHttp event source and forwards its
 * listener callbacks into the flow's channel. Message events are decoded and sent, while an
 * end-of-stream event or a server close completes the flow. A failure either completes the flow or
 * fails it, depending on the exception type.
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

class OkHttpEntryCreationEventsClient(
    private val client: OkHttpClient,
    private val headersProvider: AuthHeadersProvider,
    private val endpoint: String = "https://www.service.example/rest/sse/entry_creation_events",
) : EntryCreationEventsClient {
    /**
     * Unknown JSON fields are skipped, so extra fields sent by the server don't make decoding
     * fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun events(): Flow<RemoteEntryCreationEvent> = callbackFlow {
        val request = Request.Builder()
            .url(endpoint)
            .apply {
                // Headers are fetched again on every collection, so a later collection picks up
                // the current values.
                headersProvider.headers().forEach { (name, value) -> header(name, value) }
            }
            .get()
            .build()

        val source = EventSources.createFactory(client).newEventSource(
            request,
            object : EventSourceListener() {
                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    when (type) {
                        // Events without an explicit type are treated as messages.
                        "message", null -> {
                            // A payload that fails to decode is dropped without ending the stream,
                            // and trySend never suspends the OkHttp callback thread.
                            json.runCatching { decodeFromString<RemoteEntryCreationEvent>(data) }
                                .onSuccess { trySend(it) }
                        }
                        "end_of_stream" -> close()
                    }
                }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    // A reset stream ends the flow normally instead of as an error.
                    if (t?.javaClass?.simpleName == "StreamResetException") {
                        close()
                    } else {
                        close(t ?: IllegalStateException("Entry creation events SSE failed: HTTP ${response?.code}"))
                    }
                }

                override fun onClosed(eventSource: EventSource) {
                    close()
                }
            },
        )

        // Suspends until one of the closes above runs or the collector cancels, then cancels the
        // event source so the connection is released.
        awaitClose { source.cancel() }
    }
}
