/*
 * Sealed, so an exhaustive when over ComputerIntent needs all eight cases; the data objects carry
 * nothing, and the data classes carry a thread, id, flag, text or TaskMode.
 */
package app.perplexity.feature.computer

import app.perplexity.core.data.TaskMode

sealed interface ComputerIntent {
    data object Refresh : ComputerIntent
    data object EndReached : ComputerIntent
    data object RetryNextPage : ComputerIntent
    /**
     * Holds the whole ComputerThread, whereas TogglePinned holds only its id.
     */
    data class DeleteThread(val thread: ComputerThread) : ComputerIntent
    data class TogglePinned(val threadId: String) : ComputerIntent
    data class SetFilterMode(val enabled: Boolean) : ComputerIntent
    data class SetFilterText(val value: String) : ComputerIntent
    data class SetTaskMode(val mode: TaskMode) : ComputerIntent
}
