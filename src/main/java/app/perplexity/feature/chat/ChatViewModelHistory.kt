/*
 * Mirrors the history store into chat state: each emission copies threads, error and a loading
 * flag from the page keyed by the current history mode.
 */
package app.perplexity.feature.chat

import app.perplexity.core.data.ComputerThreadHistoryKey
import app.perplexity.core.data.ComputerThreadHistoryStore
import app.perplexity.core.data.ComputerThreadPagePhase

import kotlinx.coroutines.flow.update

internal suspend fun ChatViewModel.collectHistory(store: ComputerThreadHistoryStore) {
    store.state.collect { state ->
        val mode = mutableState.value.historyMode
        val page = state.page(ComputerThreadHistoryKey.of(mode))
        mutableState.update {
            // Skipped when logged out, so cleared history stays empty, or when the mode changed
            // after the page was chosen.
            if (it.isLoggedIn && it.historyMode == mode) {
                it.copy(
                    history = page.threads,
                    historyLoading = page.phase == ComputerThreadPagePhase.NOT_LOADED ||
                        page.phase == ComputerThreadPagePhase.REFRESHING ||
                        page.phase == ComputerThreadPagePhase.APPENDING,
                    historyError = page.error,
                )
            } else {
                it
            }
        }
    }
}
