package app.perplexity.feature.computer

import app.perplexity.core.data.TaskMode

/**
 * The full Computer page UI state: thread list + page flags +
 * loading/pagination/error phases + composed filter text.
 */
data class ComputerUiState(
    val taskMode: TaskMode = TaskMode.COMPUTER, val threads: List<ComputerThread> = emptyList(),
    /** Threads that need the user's attention. */
    val attentionThreads: List<ComputerThread> = emptyList(),
    /** Ids of the pinned threads. */
    val pinnedThreadIds: Set<String> = emptySet(),
    /** Visibility flags. */
    val showEmptyPage: Boolean = false, val hasCredits: Boolean = true,
    /** Whether the user has reached the credit-purchase cap. */
    val reachedPurchaseCap: Boolean = false, val isLoggedIn: Boolean = false,
    /** Account is on the Max tier. */
    val isMax: Boolean = false,
    /** Account is on a paid subscription. */
    val isPaidSubscriber: Boolean = false,
    /** Account is on Pro or Max. */
    val isProOrMax: Boolean = false,
    /** Filter mode + composed filter text. */
    val isFilterMode: Boolean = false, val filterText: String = "",
    /** Whether the web credit-purchase flow is enabled; default false. */
    val creditsWebFlowEnabled: Boolean = false,
    /** Loading + pagination phases. */
    val loading: Boolean = true, val paginationState: PaginationState = PaginationState.IDLE,
    /** Last load failure. */
    val error: String? = null,
    /** Last history load failure. */
    val historyError: String? = null,
    /** Last delete or live-update failure. */
    val message: String? = null
) {
    /** Threads display list = `threads`. */
    val visibleThreads: List<ComputerThread> get() = threads
}
