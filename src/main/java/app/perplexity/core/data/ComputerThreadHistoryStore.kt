/*
 * Keeps a paged thread list for each history key in a StateFlow and runs every change to it under
 * one mutex. A load is reserved under the lock, fetched from the repository outside it, then
 * committed under the lock. Each reservation carries a request id, a page generation and an auth
 * generation, so results that were superseded or belong to an old auth generation are dropped.
 * Optimistic removal records row positions for restore, and a deleted-id set keeps removed rows
 * out of later loads. Keys with a search term are capped by recency at maxSearchKeys.
 */
package app.perplexity.core.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Single source of truth for race-safe cursor and thread-page mutations. */
class ComputerThreadHistoryStore(
    private val repository: ComputerRepository,
    private val pageSize: Int = 10,
    private val maxSearchKeys: Int = 12,
) {
    /**
     * Guards the state and the three fields below. The repository call in run happens outside it,
     * so other changes are not blocked while it waits.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(ComputerThreadHistoryState())
    val state: StateFlow<ComputerThreadHistoryState> = mutableState.asStateFlow()

    /**
     * Shared across all keys and never reset, not even by setAuthGeneration, so an id is never
     * reused.
     */
    private var nextRequestId = 0L
    /**
     * Holds uuids removed optimistically. commit filters them out of incoming pages, so a response
     * already in flight cannot bring a removed row back.
     */
    private val deletedThreadIds = mutableSetOf<String>()
    /**
     * Holds keys with a non-null searchTerm, least recently used first.
     */
    private val searchKeyRecency = ArrayDeque<ComputerThreadHistoryKey>()

    suspend fun setAuthGeneration(generation: Long) {
        mutex.withLock {
            val current = mutableState.value.authGeneration
            // Only a newer auth generation resets the cached pages.
            if (current == null || generation > current) {
                deletedThreadIds.clear()
                searchKeyRecency.clear()
                // Requests still in flight carry the old authGeneration, so their commit and
                // rollback return without writing.
                mutableState.value = ComputerThreadHistoryState(authGeneration = generation)
            }
        }
    }

    suspend fun refresh(key: ComputerThreadHistoryKey) = run(key, RequestIntent.REFRESH)
    suspend fun mergePageZero(key: ComputerThreadHistoryKey) = run(key, RequestIntent.MERGE_PAGE_ZERO)
    suspend fun loadNext(key: ComputerThreadHistoryKey) = run(key, RequestIntent.APPEND)
    suspend fun retry(key: ComputerThreadHistoryKey) = run(key, RequestIntent.RETRY)

    suspend fun updateThread(contextUuid: String, transform: (ComputerThreadInfo) -> ComputerThreadInfo) {
        // Rewrites every matching row in every cached page. If nothing matches, the page contents
        // stay the same.
        if (contextUuid.isBlank()) return
        mutex.withLock {
            mutableState.update { current ->
                current.copy(pages = current.pages.mapValues { (_, page) ->
                    page.copy(threads = page.threads.map {
                        if (it.contextUuid == contextUuid) transform(it) else it
                    })
                })
            }
        }
    }

    /**
     * Returns null, and leaves the deleted set untouched, when no page holds the uuid. Otherwise
     * it records, for each page, the row's index and value. A thread at index 3 under key A and
     * index 0 under key B gives {A:(3,t), B:(0,t)}.
     */
    internal suspend fun removeOptimistically(uuid: String): RemovedComputerThread? = mutex.withLock {
        val removed = mutableState.value.pages.mapNotNull { (key, page) ->
            val index = page.threads.indexOfFirst { it.uuid == uuid }
            if (index >= 0) key to (index to page.threads[index]) else null
        }.toMap()
        if (removed.isEmpty()) return null
        deletedThreadIds += uuid
        mutableState.update { current ->
            current.copy(pages = current.pages.mapValues { (_, page) ->
                page.copy(threads = page.threads.filterNot { it.uuid == uuid })
            })
        }
        RemovedComputerThread(removed, uuid, mutableState.value.authGeneration)
    }

    internal suspend fun restore(removed: RemovedComputerThread): Unit = mutex.withLock {
        // Does nothing if auth changed after the removal. It only reinserts into pages that are
        // still cached and do not already contain the row.
        if (mutableState.value.authGeneration != removed.authGeneration) return
        deletedThreadIds -= removed.uuid
        mutableState.update { current ->
            current.copy(pages = current.pages.mapValues { (key, page) ->
                val stored = removed.entries[key] ?: return@mapValues page
                if (page.threads.any { it.uuid == removed.uuid }) return@mapValues page
                val threads = page.threads.toMutableList()
                // Clamps the index to the current size, so stored index 5 on a page that now has 3
                // rows goes in at index 3.
                threads.add(stored.first.coerceAtMost(threads.size), stored.second)
                page.copy(threads = threads)
            })
        }
    }

    private suspend fun run(key: ComputerThreadHistoryKey, intent: RequestIntent) {
        // A null reservation means the request was refused, so no repository call is made.
        val request = reserve(key, intent) ?: return
        try {
            val result = repository.loadThreads(
                request.spec.offset,
                pageSize,
                request.spec.key.searchTerm,
                request.spec.key.mode,
            )
            // A cancellation wrapped in a failed Result is rethrown so it goes through rollback
            // instead of being committed as FAILED.
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            commit(request, result)
        } catch (error: CancellationException) {
            // NonCancellable lets rollback take the mutex after cancellation. Without it,
            // activeRequestId could stay set and block every later load for this key.
            withContext(NonCancellable) { rollbackCancellation(request) }
            throw error
        }
    }

    private suspend fun reserve(key: ComputerThreadHistoryKey, intent: RequestIntent): Request? = mutex.withLock {
        val current = mutableState.value.page(key)
        val spec = when (intent) {
            RequestIntent.REFRESH -> LoadSpec(key, 0, ComputerThreadLoadOperation.REFRESH)
            RequestIntent.MERGE_PAGE_ZERO -> LoadSpec(key, 0, ComputerThreadLoadOperation.MERGE_PAGE_ZERO)
            RequestIntent.APPEND -> LoadSpec(key, current.nextOffset, ComputerThreadLoadOperation.APPEND)
            RequestIntent.RETRY -> {
                // A retry with no recorded failure does nothing.
                val operation = current.failedOperation ?: return null
                LoadSpec(key, current.failedOffset ?: 0, operation)
            }
        }
        // Merging page zero always supersedes an active request, and refresh supersedes only an
        // append. Say request 7 is appending and a refresh arrives: the generation rises and id 8
        // takes over, so request 7 no longer matches at commit.
        val invalidateCurrent = spec.operation == ComputerThreadLoadOperation.MERGE_PAGE_ZERO ||
            (spec.operation == ComputerThreadLoadOperation.REFRESH &&
                current.phase == ComputerThreadPagePhase.APPENDING)
        if (!invalidateCurrent && current.activeRequestId != null) return null
        if (spec.operation == ComputerThreadLoadOperation.APPEND &&
            current.phase in setOf(ComputerThreadPagePhase.NOT_LOADED, ComputerThreadPagePhase.EXHAUSTED)) return null
        touchSearchKey(spec.key)
        val id = ++nextRequestId
        // A retried REFRESH also bumps the generation, because the recorded operation is REFRESH.
        val generation = if (spec.operation == ComputerThreadLoadOperation.REFRESH || invalidateCurrent) {
            current.generation + 1
        } else current.generation
        putPage(spec.key, current.copy(
            phase = if (spec.operation == ComputerThreadLoadOperation.APPEND)
                ComputerThreadPagePhase.APPENDING else ComputerThreadPagePhase.REFRESHING,
            error = null,
            generation = generation,
            activeRequestId = id,
            failedOperation = null,
            failedOffset = null,
        ))
        Request(spec, id, generation, mutableState.value.authGeneration)
    }

    internal suspend fun rollbackCancellation(request: Request): Unit = mutex.withLock {
        val current = mutableState.value.page(request.spec.key)
        // Only rolls back while this request still owns the page. The generation is kept; only the
        // phase and activeRequestId are reset.
        if (!current.matches(request) || mutableState.value.authGeneration != request.authGeneration) return
        putPage(request.spec.key, current.copy(
            phase = if (current.threads.isEmpty()) ComputerThreadPagePhase.NOT_LOADED else ComputerThreadPagePhase.READY,
            activeRequestId = null,
        ))
    }

    private suspend fun commit(request: Request, result: Result<ComputerThreadPage>): Unit = mutex.withLock {
        val current = mutableState.value.page(request.spec.key)
        // The owner check drops results from superseded requests and from an old auth generation.
        if (!current.matches(request) || mutableState.value.authGeneration != request.authGeneration) return
        // appended counts rows beyond base after duplicates are removed. For a merge, nextOffset
        // only moves forward, so a fresh page zero never rewinds it. An append at offset 20
        // consuming 10 rows sets it to 30. Because && binds tighter than ||, the page is EXHAUSTED
        // when there is no next page and no tail was preserved, or when nothing new arrived and
        // consumedCount is not larger than the number of rows returned. An append whose 10 rows
        // are all duplicates, with consumedCount 10, is therefore exhausted.
        result.fold(
            onSuccess = { page ->
                val incoming = page.threads.filterNot { it.uuid in deletedThreadIds }
                val operation = request.spec.operation
                val base = when (operation) {
                    // Refresh replaces the list, so rows from earlier pages are discarded.
                    ComputerThreadLoadOperation.REFRESH -> emptyList()
                    ComputerThreadLoadOperation.APPEND -> current.threads
                    // Incoming rows go first, then older rows not in incoming. Current [a,b,c]
                    // with incoming [d,a] gives [d,a,b,c].
                    ComputerThreadLoadOperation.MERGE_PAGE_ZERO ->
                        current.threads.filterNot { it.uuid in incoming.mapTo(mutableSetOf()) { row -> row.uuid } }
                }
                val threads = if (operation == ComputerThreadLoadOperation.MERGE_PAGE_ZERO)
                    incoming + base else (base + incoming).distinctBy { it.uuid }
                val appended = threads.size - base.size
                val preservedTail = operation == ComputerThreadLoadOperation.MERGE_PAGE_ZERO && base.isNotEmpty()
                putPage(request.spec.key, current.copy(
                    threads = threads,
                    nextOffset = if (operation == ComputerThreadLoadOperation.MERGE_PAGE_ZERO)
                        maxOf(current.nextOffset, page.consumedCount)
                    else request.spec.offset + page.consumedCount,
                    phase = if (!page.hasNextPage && !preservedTail ||
                        appended <= 0 && page.consumedCount <= page.threads.size)
                        ComputerThreadPagePhase.EXHAUSTED else ComputerThreadPagePhase.READY,
                    error = null,
                    activeRequestId = null,
                    failedOperation = null,
                    failedOffset = null,
                ))
            },
            onFailure = { error ->
                putPage(request.spec.key, current.copy(
                    phase = ComputerThreadPagePhase.FAILED,
                    error = error.message,
                    activeRequestId = null,
                    failedOperation = request.spec.operation,
                    failedOffset = request.spec.offset,
                ))
            },
        )
    }

    /**
     * Both must match, because a generation bump alone leaves the old id, and ids alone could
     * outlive a superseding request.
     */
    private fun ComputerThreadPageState.matches(request: Request): Boolean =
        generation == request.generation && activeRequestId == request.id

    private fun touchSearchKey(key: ComputerThreadHistoryKey) {
        // Keys without a search term are never tracked or evicted.
        if (key.searchTerm == null) return
        searchKeyRecency.remove(key)
        searchKeyRecency.addLast(key)
        // Touching a thirteenth key with the default cap of 12 evicts the least recently touched
        // key's page.
        while (searchKeyRecency.size > maxSearchKeys) {
            val evicted = searchKeyRecency.removeFirst()
            mutableState.update { it.copy(pages = it.pages - evicted) }
        }
    }

    /**
     * Replaces the whole page state for the key.
     */
    private fun putPage(key: ComputerThreadHistoryKey, page: ComputerThreadPageState) =
        mutableState.update { it.copy(pages = it.pages + (key to page)) }

    /**
     * Offset is 0 for refresh and merge, nextOffset for append, and the recorded failedOffset for
     * retry.
     */
    internal data class LoadSpec(
        val key: ComputerThreadHistoryKey,
        val offset: Int,
        val operation: ComputerThreadLoadOperation,
    )

    /**
     * Snapshot checked by matches and the auth comparison in commit and rollback.
     */
    internal data class Request(
        val spec: LoadSpec,
        val id: Long,
        val generation: Long,
        val authGeneration: Long?,
    )

    /**
     * RETRY is never stored; reserve turns it into the recorded failed operation.
     */
    internal enum class RequestIntent { REFRESH, APPEND, RETRY, MERGE_PAGE_ZERO }
}
