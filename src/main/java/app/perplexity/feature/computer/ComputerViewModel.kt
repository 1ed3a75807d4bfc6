/*
 * Merges the auth session, pinned-id preferences and the shared thread-history store into one
 * ComputerUiState flow, and turns user intents into calls on the repository and the history store.
 * History pages are keyed by task mode plus filter text, so every refresh, append or retry reads
 * the key from the state as it is when the call runs. The auth token collector drives the
 * lifecycle: each emission passes the auth generation to the store and restarts the realtime
 * listeners, then either refreshes or clears the list on logout. Realtime events are written into
 * the history store, not into the state, and reach the UI through the history collector.
 */
package app.perplexity.feature.computer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.perplexity.core.auth.AuthSession
import app.perplexity.core.data.ComputerRepository
import app.perplexity.core.data.ComputerThreadHistoryKey
import app.perplexity.core.data.ComputerThreadHistoryStore
import app.perplexity.core.data.ComputerThreadInfo
import app.perplexity.core.data.ComputerThreadPagePhase
import app.perplexity.core.preferences.ComputerPreferencesRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComputerViewModel(
    internal val repository: ComputerRepository,
    internal val historyStore: ComputerThreadHistoryStore,
    private val preferencesRepository: ComputerPreferencesRepository,
    internal val authSession: AuthSession,
) : ViewModel() {
    /**
     * isLoggedIn starts from the session's current value so the first state matches auth before
     * the token collector runs; loading defaults to true.
     */
    internal val mutableState = MutableStateFlow(
        ComputerUiState(isLoggedIn = authSession.isAuthenticated.value)
    )
    val state: StateFlow<ComputerUiState> = mutableState
    /**
     * Holds the realtime collector jobs so stopRealtime can cancel them before a new pair is
     * started.
     */
    private val realtimeJobs = mutableListOf<Job>()
    /**
     * The pending debounced filter refresh; each new keystroke cancels the previous one.
     */
    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            historyStore.state.collect { history ->
                val key = mutableState.value.historyKey()
                // The key is read before the update; inside update it is compared again, so a page
                // built for an older mode or filter is dropped instead of overwriting the list.
                val page = history.page(key)
                mutableState.update {
                    // Ignore pages that belong to a different key or a logged-out session.
                    if (!it.isLoggedIn || it.historyKey() != key) return@update it
                    // NOT_LOADED and REFRESHING count as loading, but APPENDING does not, so while
                    // more items load the list stays shown and only paginationState changes.
                    val isPageBusy = page.phase == ComputerThreadPagePhase.NOT_LOADED ||
                        page.phase == ComputerThreadPagePhase.REFRESHING
                    // The empty page shows only when the store reports EXHAUSTED with zero
                    // threads, so an empty list while loading or after a failure does not show it.
                    it.copy(
                        threads = page.threads.map(ComputerThreadInfo::toUi),
                        showEmptyPage = page.threads.isEmpty() &&
                            page.phase == ComputerThreadPagePhase.EXHAUSTED,
                        loading = isPageBusy,
                        paginationState = page.phase.toPaginationState(),
                        error = page.error
                    )
                }
            }
        }
        viewModelScope.launch {
            // Every emission from preferences overwrites the local set, including the value
            // TogglePinned wrote optimistically.
            preferencesRepository.pinnedComputerThreadIds.collect { ids ->
                mutableState.update { it.copy(pinnedThreadIds = ids) }
            }
        }
        viewModelScope.launch {
            // Runs for each token emission, including the first, so start-up and every login or
            // logout take this path.
            authSession.token.collect { token ->
                val isLoggedIn = !token.isNullOrBlank()
                // The generation is set before the listeners restart and before the refresh below,
                // so that refresh runs under the new generation.
                historyStore.setAuthGeneration(authSession.snapshot().generation)
                mutableState.update { it.copy(isLoggedIn = isLoggedIn) }
                // Stopping first on every token change means a re-login or token change never
                // leaves two pairs of realtime collectors running.
                stopRealtime()
                if (isLoggedIn) {
                    startRealtime()
                    dispatch(ComputerIntent.Refresh)
                } else {
                    // The list is cleared here on logout; the history collector ignores pages
                    // while logged out, so it cannot refill the list.
                    mutableState.update { it.copy(threads = emptyList(), loading = false, error = null) }
                }
            }
        }
    }

    fun dispatch(intent: ComputerIntent) {
        when (intent) {
            ComputerIntent.Refresh -> {
                viewModelScope.launch {
                    // The key is taken after loading is set, using the mode and filter current at
                    // dispatch time; only the history refresh uses it.
                    mutableState.update { it.copy(loading = true, error = null) }
                    val historyKey = mutableState.value.historyKey()
                    launch {
                        // Credits and attention threads load in parallel child coroutines; only
                        // success updates state, so a failure keeps the previous values.
                        repository.loadBillingCredits().onSuccess { credits ->
                            val purchasedCents = credits.currentPeriodPurchasedCents
                            val spendingLimitCents = credits.spendingLimitCents
                            val globalCapCents = credits.globalCapCents
                            // Over the cap when the purchased amount reaches either limit that is
                            // set, e.g. purchased 5000, spending limit null, global cap 5000 gives
                            // true; a null purchased amount always gives false.
                            val isOverLimit = purchasedCents != null &&
                                (spendingLimitCents != null && purchasedCents >= spendingLimitCents ||
                                    globalCapCents != null && purchasedCents >= globalCapCents)
                            mutableState.update {
                                // A zero or negative balance gives hasCredits false.
                                it.copy(hasCredits = credits.balanceCents > 0.0, reachedPurchaseCap = isOverLimit)
                            }
                        }
                    }
                    launch {
                        repository.loadAttentionThreads().onSuccess { attention ->
                            mutableState.update { it.copy(attentionThreads = attention.map(ComputerThreadInfo::toUi)) }
                        }
                    }
                    historyStore.refresh(historyKey)
                }
            }

            is ComputerIntent.SetTaskMode -> {
                // Picking the current mode does nothing; a real change also clears the filter
                // text, so the new key starts unfiltered before the refresh.
                if (intent.mode != mutableState.value.taskMode) {
                    mutableState.update { it.copy(taskMode = intent.mode, filterText = "") }
                    dispatch(ComputerIntent.Refresh)
                }
            }

            is ComputerIntent.SetFilterMode -> {
                // Turning filter mode on keeps the current text; turning it off clears it, and the
                // refresh below then loads the unfiltered key.
                mutableState.update { state ->
                    state.copy(
                        isFilterMode = intent.enabled,
                        filterText = if (intent.enabled) state.filterText else ""
                    )
                }
                if (!intent.enabled) {
                    viewModelScope.launch {
                        historyStore.refresh(mutableState.value.historyKey())
                    }
                }
            }

            is ComputerIntent.SetFilterText -> {
                mutableState.update {
                    it.copy(filterText = intent.value)
                }
                // Typing three characters 100 ms apart cancels two jobs, leaving one refresh 300
                // ms after the last character.
                searchJob?.cancel()
                // Debounce typing before refreshing the history.
                searchJob = viewModelScope.launch {
                    delay(300)
                    historyStore.refresh(mutableState.value.historyKey())
                }
            }

            is ComputerIntent.TogglePinned -> {
                // The next set is computed from the current state, shown at once, then persisted;
                // the preferences collector later emits the stored value.
                val currentPinned = mutableState.value.pinnedThreadIds
                val nextPinned = if (intent.threadId in currentPinned) {
                    currentPinned - intent.threadId
                } else {
                    currentPinned + intent.threadId
                }
                mutableState.update { it.copy(pinnedThreadIds = nextPinned) }
                viewModelScope.launch {
                    preferencesRepository.setPinnedComputerThreadIds(nextPinned)
                }
            }

            ComputerIntent.EndReached -> {
                viewModelScope.launch {
                    // Both paging intents pass the current key; whether a page is actually fetched
                    // is left to the store.
                    historyStore.loadNext(mutableState.value.historyKey())
                }
            }

            ComputerIntent.RetryNextPage -> {
                viewModelScope.launch {
                    historyStore.retry(mutableState.value.historyKey())
                }
            }

            is ComputerIntent.DeleteThread -> {
                viewModelScope.launch {
                    // A null result means nothing was removed, so no delete request is sent; the
                    // removed value is kept to put back if the delete fails.
                    val removed = historyStore.removeOptimistically(intent.thread.uuid) ?: return@launch
                    repository.deleteThread(intent.thread.uuid, intent.thread.readWriteToken)
                        .onFailure { error ->
                            historyStore.restore(removed)
                            mutableState.update {
                                it.copy(message = error.message ?: "Failed to delete thread")
                            }
                        }
                }
            }
        }
    }

    internal fun startRealtime() {
        // Each recent update patches the matching thread in the store; null fields keep old
        // values, while lastQueryEpochMillis is always replaced by updatedAt.
        realtimeJobs += viewModelScope.launch {
            repository.observeRecentUpdates()
                .catch { throwable ->
                    mutableState.update {
                        it.copy(message = throwable.message ?: "Recent updates disconnected")
                    }
                }
                .collect { update ->
                    historyStore.updateThread(update.contextUuid) { thread ->
                        thread.copy(
                            title = update.title ?: thread.title,
                            status = update.status ?: thread.status,
                            answerPreview = update.answerPreview ?: thread.answerPreview,
                            lastQueryEpochMillis = update.updatedAt
                        )
                    }
                }
        }
        realtimeJobs += viewModelScope.launch {
            repository.observeEntryCreations()
                .catch { throwable ->
                    mutableState.update {
                        it.copy(message = throwable.message ?: "Entry updates disconnected")
                    }
                }
                .collect { event ->
                    val snapshot = mutableState.value
                    // A thread not yet listed was created: reload the first page.
                    if (snapshot.threads.none { it.contextUuid == event.contextUuid }) {
                        // Only a contextUuid missing from the shown threads reloads page zero, and
                        // the shown threads belong to the current key only.
                        historyStore.mergePageZero(snapshot.historyKey())
                    }
                }
        }
    }

    internal fun stopRealtime() {
        // Clearing after cancel keeps the list from growing across repeated token changes.
        realtimeJobs.forEach(Job::cancel)
        realtimeJobs.clear()
    }

    class Factory(
        private val repository: ComputerRepository,
        private val historyStore: ComputerThreadHistoryStore,
        private val preferencesRepository: ComputerPreferencesRepository,
        private val authSession: AuthSession,
    ) : ViewModelProvider.Factory {
        /**
         * The cast assumes ComputerViewModel is what the caller asks for; the four dependencies
         * are passed unchanged.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ComputerViewModel(
                repository,
                historyStore,
                preferencesRepository,
                authSession
            ) as T
    }
}

/**
 * Builds the history key for the current task mode and filter text.
 */
internal fun ComputerUiState.historyKey(): ComputerThreadHistoryKey =
    ComputerThreadHistoryKey.of(taskMode, filterText)

/**
 * Maps repository page progress to the thread list's pagination state; the first load maps to
 * [PaginationState.LOADING], not to a `loading more` state.
 */
internal fun ComputerThreadPagePhase.toPaginationState(): PaginationState =
    when (this) {
        ComputerThreadPagePhase.NOT_LOADED -> PaginationState.LOADING
        ComputerThreadPagePhase.REFRESHING -> PaginationState.REFRESHING
        ComputerThreadPagePhase.READY -> PaginationState.IDLE
        ComputerThreadPagePhase.APPENDING -> PaginationState.PAGINATING
        // EXHAUSTED is also the phase the history collector uses to decide on the empty page.
        ComputerThreadPagePhase.EXHAUSTED -> PaginationState.PAGINATING_EXHAUST
        ComputerThreadPagePhase.FAILED -> PaginationState.ERROR
    }

/** Maps repository-owned history projections to the renderer-facing thread shape. */
internal fun ComputerThreadInfo.toUi(): ComputerThread =
    ComputerThread(
        uuid = uuid, contextUuid = contextUuid, readWriteToken = readWriteToken,
        title = title, query = query, answerPreview = answerPreview, status = status,
        statusSummary = statusSummary, displayModelApiName = displayModelApiName,
        lastQueryEpochMillis = lastQueryEpochMillis, statusSummaryEnum = statusSummaryEnum,
    )
