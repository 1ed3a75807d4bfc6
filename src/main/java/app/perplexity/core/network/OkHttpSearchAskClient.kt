/*
 * Streams an ask request over server-sent events and exposes the parsed events as a Flow. `ask`
 * encodes the request as JSON, adds the provider's auth headers and opens an OkHttp EventSource.
 * Its listener pushes each parsed event into the callbackFlow channel. The flow completes on an
 * End event or when the server closes the stream, and fails on a parse error or transport failure.
 * The EventSource is cancelled once the collector stops.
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

class OkHttpSearchAskClient(
    private val client: OkHttpClient,
    private val headersProvider: AuthHeadersProvider,
    private val baseUrl: String = "https://www.perplexity.ai/",
) : SearchAskClient {
    /**
     * Unknown keys in responses are skipped, null properties are left out of the request body, and
     * properties still at their default value are sent anyway.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    override fun ask(request: SearchAskRequest): Flow<RemoteSearchAskEvent> = callbackFlow {
        val httpRequest = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/rest/sse/perplexity_ask")
            .header("Accept", "text/event-stream")
            .post(json.encodeToString(SearchAskRequest.serializer(), request).toRequestBody("application/json; charset=utf-8".toMediaType()))
            .apply {
                // Provider headers are set after Accept through `header()`, which replaces any
                // earlier value of the same name, so a provider-supplied Accept would take its
                // place.
                headersProvider.headers().forEach { (name, value) ->
                    header(name, value)
                }
            }
            .build()

        val source = EventSources.createFactory(client).newEventSource(
            httpRequest,
            object : EventSourceListener() {
                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    // A null result from the parser is dropped, and the stream stays open.
                    runCatching { parseSearchAskSseEvent(type, data, json) }
                        .onSuccess { event ->
                            event?.let { trySend(it) }
                            // End is sent before the channel closes, so it reaches collectors as
                            // the last item.
                            if (event == RemoteSearchAskEvent.End) close()
                        }
                        .onFailure { close(it) }
                }

                override fun onFailure(eventSource: EventSource, throwable: Throwable?, response: Response?) {
                    // OkHttp can report failure without a throwable, for example on a non-2xx
                    // response. A synthetic error carrying the status code is used then, and the
                    // code reads "null" if there was no response.
                    close(throwable ?: IllegalStateException("Search ask SSE failed: HTTP ${response?.code}"))
                }

                override fun onClosed(eventSource: EventSource) {
                    close()
                }
            },
        )

        // Suspends until the channel closes or the collector cancels. Cancelling the source then
        // stops the HTTP call.
        awaitClose { source.cancel() }
    }
}
