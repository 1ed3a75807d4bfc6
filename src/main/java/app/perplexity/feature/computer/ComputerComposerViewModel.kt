/*
 * Holds the state of a screen that creates a computer task: query, mode, login flag, progress,
 * errors and a newly created task id. Intents arrive through dispatch. Submit launches a coroutine
 * that collects the repository's creation updates and folds each one into state. Login status is
 * mirrored from the auth session for the view model's lifetime. A created id is published once per
 * submission, and the consumer sends ConsumeCreatedTask to clear it.
 */
package app.perplexity.feature.computer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.perplexity.core.auth.AuthSession
import app.perplexity.core.data.ComputerAccessDeniedException
import app.perplexity.core.data.ComputerRepository
import app.perplexity.core.data.ComputerTaskCreationUpdate
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComputerComposerViewModel(
    private val repository: ComputerRepository,
    private val authSession: AuthSession,
) : ViewModel() {
    /**
     * Seeded with the current login value so state is correct before the collector in init first
     * runs.
     */
    private val mutableState = MutableStateFlow(
        ComputerComposerState(isLoggedIn = authSession.isAuthenticated.value),
    )
    val state: StateFlow<ComputerComposerState> = mutableState
    /**
     * Last id published in the current submission; reset on each Submit, so deduplication only
     * spans one submission.
     */
    private var publishedBackendUuid: String? = null

    init {
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled, so isLoggedIn keeps following the session
            // even while a submission is running.
            authSession.isAuthenticated.collect { loggedIn ->
                mutableState.update { current ->
                    current.copy(isLoggedIn = loggedIn)
                }
            }
        }
    }

    fun dispatch(intent: ComputerComposerIntent) {
        // SetQuery and SetTaskMode also clear error and accessGate, so editing dismisses the
        // previous failure.
        when (intent) {
            is ComputerComposerIntent.SetQuery -> mutableState.update { current ->
                current.copy(query = intent.value, error = null, accessGate = null)
            }
            is ComputerComposerIntent.SetTaskMode -> mutableState.update { current ->
                current.copy(taskMode = intent.mode, error = null, accessGate = null)
            }
            // Clears the created task once it has been opened, so it is not acted on twice.
            ComputerComposerIntent.ConsumeCreatedTask -> mutableState.update { current ->
                current.copy(createdBackendUuid = null)
            }
            ComputerComposerIntent.Submit -> {
                // Snapshot taken before launching; the request uses this query and mode even if
                // the user edits them meanwhile.
                val current = mutableState.value
                // A query of only spaces counts as blank, so nothing is sent.
                if (!current.isLoggedIn || current.query.isBlank() || current.submitting) return
                publishedBackendUuid = null
                // submitting is set before the launch, so a second Submit arriving right after
                // hits the guard above.
                mutableState.update { it.copy(submitting = true, error = null, accessGate = null) }
                viewModelScope.launch {
                    val requestFrontendUuid = UUID.randomUUID().toString()
                    // Any exception from the flow or its collector ends the submission in
                    // onFailure. That resets submitting and uses a default message when the
                    // exception has none. It sets accessGate only for
                    // ComputerAccessDeniedException.
                    runCatching {
                        repository.createTaskEvents(
                            query = current.query.trim(),
                            frontendUuid = requestFrontendUuid,
                            mode = current.taskMode,
                        ).collect { update ->
                            when (update) {
                                is ComputerTaskCreationUpdate.Progress -> {
                                    // Progress keeps submitting true but may already carry a
                                    // backend id, so the task can be published before completion.
                                    mutableState.update { state ->
                                        state.copy(progressStatus = update.status)
                                    }
                                    publishCreatedTask(update.backendUuid)
                                }
                                is ComputerTaskCreationUpdate.Complete -> {
                                    // If Complete carries the id already published from Progress,
                                    // publishCreatedTask does nothing.
                                    mutableState.update { state ->
                                        state.copy(query = "", submitting = false)
                                    }
                                    publishCreatedTask(update.task.backendUuid)
                                }
                            }
                        }
                    }.onFailure { error ->
                        mutableState.update { state ->
                            state.copy(
                                submitting = false,
                                error = error.message ?: "Unable to create task",
                                accessGate = (error as? ComputerAccessDeniedException)?.gate,
                            )
                        }
                    }
                }
            }
        }
    }

    // Publishes each non-blank backend id only once per submission.
    internal fun publishCreatedTask(backendUuid: String) {
        // Example: Progress with id "a", then Complete with "a", sets createdBackendUuid only
        // once.
        if (backendUuid.isBlank() || backendUuid == publishedBackendUuid) return
        publishedBackendUuid = backendUuid
        // Clearing it via ConsumeCreatedTask leaves publishedBackendUuid unchanged, so the same id
        // is not set again in that submission.
        mutableState.update { it.copy(createdBackendUuid = backendUuid) }
    }

    /**
     * Supplies ViewModelProvider with a view model built from these dependencies.
     */
    class Factory(
        private val repository: ComputerRepository,
        private val authSession: AuthSession,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ComputerComposerViewModel(repository, authSession) as T
    }
}
