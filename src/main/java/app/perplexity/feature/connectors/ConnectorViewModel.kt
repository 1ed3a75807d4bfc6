/*
 * Turns connector intents into ConnectorUiState updates published through a StateFlow, with
 * repository calls running in viewModelScope. Connecting fetches a URL into browserUrl, and the
 * screen then reports whether a browser opened it. On the first resume after a successful open,
 * the list reloads to pick up the new connection. Loads are numbered so that only the newest
 * result is applied, and only one connect runs at a time.
 */
package app.perplexity.feature.connectors

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.perplexity.core.data.ConnectorInfo
import app.perplexity.core.data.ConnectorRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConnectorViewModel(
    private val repository: ConnectorRepository
) : ViewModel() {
    private val _state = MutableStateFlow(ConnectorUiState())
    val state: StateFlow<ConnectorUiState> = _state.asStateFlow()

    /**
     * Each load increments this number. A finishing load writes state only if its number still
     * matches, so when load 2 starts after load 1, load 1's result is ignored.
     */
    private var currentLoadGeneration = 0L
    private var loadJob: Job? = null
    private var connectJob: Job? = null

    fun dispatch(intent: ConnectorIntent) {
        when (intent) {
            ConnectorIntent.Load,
            ConnectorIntent.Retry -> load()
            is ConnectorIntent.Connect -> connect(intent.id)
            ConnectorIntent.BrowserOpened -> _state.update {
                it.copy(browserUrl = null, awaitingBrowserReturn = true)
            }
            ConnectorIntent.BrowserOpenFailed -> _state.update {
                it.copy(
                    browserUrl = null,
                    error = "No browser is available to open this connector",
                )
            }
            ConnectorIntent.AppResumed -> {
                // Only a resume that follows BrowserOpened reloads the list. The flag is cleared
                // first, so a second resume does not reload again.
                if (_state.value.awaitingBrowserReturn) {
                    _state.update { it.copy(awaitingBrowserReturn = false) }
                    load()
                }
            }
        }
    }

    private fun load() {
        val generation = currentLoadGeneration + 1
        currentLoadGeneration = generation
        loadJob?.cancel()
        // Clearing error here also removes any earlier connect or browser error when Retry or a
        // resume triggers a load.
        _state.update { it.copy(loading = true, error = null) }
        loadJob = viewModelScope.launch {
            // Results of a load superseded by a newer one are dropped
            repository.loadConnectors()
                .onSuccess {
                    if (generation == currentLoadGeneration) {
                        _state.update { state ->
                            state.copy(connectors = it.sortedForDisplay(), loading = false)
                        }
                    }
                }
                .onFailure {
                    if (generation == currentLoadGeneration) {
                        _state.update { state ->
                            state.copy(loading = false, error = it.message ?: "Unable to load connectors")
                        }
                    }
                }
        }
    }

    private fun connect(id: String) {
        // A second Connect while one is pending, even for a different id, is ignored rather than
        // queued.
        if (connectJob?.isActive == true || _state.value.connectingId != null) return
        _state.update { it.copy(connectingId = id, error = null) }
        connectJob = viewModelScope.launch {
            repository.beginConnect(id)
                .onSuccess {
                    // The URL is not opened here. BrowserOpened and BrowserOpenFailed both reset
                    // browserUrl to null afterwards.
                    _state.update { state -> state.copy(connectingId = null, browserUrl = it) }
                }
                .onFailure {
                    _state.update { state ->
                        state.copy(
                            connectingId = null,
                            error = it.message ?: "Unable to enable connector",
                        )
                    }
                }
        }
    }

    /**
     * Ignores modelClass and returns a ConnectorViewModel built with the given repository.
     */
    class Factory(private val repository: ConnectorRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ConnectorViewModel(repository) as T
    }
}

/**
 * Sorts connected entries first, then popular ones, then by name ascending, so an unconnected
 * popular connector comes after every connected one.
 */
private fun List<ConnectorInfo>.sortedForDisplay(): List<ConnectorInfo> =
    sortedWith(compareByDescending<ConnectorInfo> { it.connected }
        .thenByDescending { it.popular }
        .thenBy { it.name })
