/*
 * Turns a search-ask event stream into computer-ask progress and completion events. events builds
 * a search request from the computer request plus the device id, default timezone and locale, and
 * relays each update as Progress. It also keeps the latest non-blank backend and context ids and
 * emits a single Complete once both are known: on the final update, on End, or when the upstream
 * stream finishes. ask collects that flow up to the first Complete and returns its ids wrapped in
 * a Result.
 */
package app.perplexity.core.network

import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile

class SseComputerAskClient(
    private val searchAskClient: SearchAskClient,
    private val deviceIdProvider: () -> String,
) : ComputerAskClient {
    /**
     * first stops collecting at the first Complete; if the flow ends without one, first throws
     * NoSuchElementException, which runCatching turns into a failed Result.
     */
    override suspend fun ask(request: ComputerAskRequest): Result<ComputerAskResult> = runCatching {
        events(request)
            .first { it is RemoteComputerAskEvent.Complete }
            .let { (it as RemoteComputerAskEvent.Complete).result }
    }

    override fun events(request: ComputerAskRequest): Flow<RemoteComputerAskEvent> = flow {
        // The ids hold the last non-blank values seen, and completed ensures at most one Complete
        // is emitted across the three completion paths below.
        var backendUuid = ""
        var contextUuid = ""
        var completed = false
        // Blank request fields are sent as null, and isRelatedQuery is true only when
        // relatedQueryUuid is non-blank.
        searchAskClient.ask(
            SearchAskRequest(
                query = request.query,
                params = SearchAskParams(
                    frontendUuid = request.frontendUuid,
                    androidDeviceId = deviceIdProvider(),
                    lastBackendUuid = request.lastBackendUuid.ifBlank { null },
                    readWriteToken = request.readWriteToken.ifBlank { null },
                    mode = request.mode,
                    isRelatedQuery = request.relatedQueryUuid.isNotBlank(),
                    relatedQueryUuid = request.relatedQueryUuid.ifBlank { null },
                    timezone = TimeZone.getDefault().id,
                    language = Locale.getDefault().toLanguageTag(),
                    querySource = "computer",
                    modelPreference = request.modelApiName,
                ),
            ),
        ).transformWhile { event ->
            // Pass events through up to and including the final update.
            emit(event)
            // Returning false stops the upstream collection, so an End that follows a final update
            // never reaches collect.
            !(event is RemoteSearchAskEvent.Update && event.final)
        }.collect { event ->
            when (event) {
                is RemoteSearchAskEvent.Update -> {
                    // A null or blank id in a later update keeps the earlier value, so backend
                    // "b1" followed by null stays "b1".
                    event.backendUuid?.takeIf { it.isNotBlank() }?.let { backendUuid = it }
                    event.contextUuid?.takeIf { it.isNotBlank() }?.let { contextUuid = it }
                    emit(
                        RemoteComputerAskEvent.Progress(
                            frontendUuid = request.frontendUuid,
                            backendUuid = backendUuid,
                            contextUuid = contextUuid,
                            status = event.status.orEmpty(),
                            json = event.json.toString(),
                        ),
                    )
                    // If either id is still blank at the final update, nothing completes here, and
                    // because the stream stops after this update, the check after the loop fails
                    // too.
                    if (event.final && !completed && backendUuid.isNotBlank() && contextUuid.isNotBlank()) {
                        completed = true
                        emit(
                            RemoteComputerAskEvent.Complete(
                                result = ComputerAskResult(backendUuid, contextUuid),
                                json = event.json.toString(),
                            ),
                        )
                    }
                }
                // This covers streams that close with End and no final update; End carries no
                // payload, so the json is "{}".
                RemoteSearchAskEvent.End -> {
                    if (!completed && backendUuid.isNotBlank() && contextUuid.isNotBlank()) {
                        completed = true
                        emit(
                            RemoteComputerAskEvent.Complete(
                                result = ComputerAskResult(backendUuid, contextUuid),
                                json = "{}",
                            ),
                        )
                    }
                }
            }
        }
        // This covers an upstream that finishes with neither a final update nor End after both ids
        // were seen.
        if (!completed && backendUuid.isNotBlank() && contextUuid.isNotBlank()) {
            emit(
                RemoteComputerAskEvent.Complete(
                    result = ComputerAskResult(backendUuid, contextUuid),
                    json = "{}",
                ),
            )
        }
    }
}
