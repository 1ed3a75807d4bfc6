package app.perplexity.feature.computer

import app.perplexity.core.data.ComputerThreadHistoryKey
import app.perplexity.core.data.ComputerThreadInfo
import app.perplexity.core.data.ComputerThreadPagePhase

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
        // With no else branch this when must stay exhaustive, so a new ComputerThreadPagePhase
        // value will not compile until it is mapped here.
        ComputerThreadPagePhase.NOT_LOADED -> PaginationState.LOADING
        ComputerThreadPagePhase.REFRESHING -> PaginationState.REFRESHING
        ComputerThreadPagePhase.READY -> PaginationState.IDLE
        ComputerThreadPagePhase.APPENDING -> PaginationState.PAGINATING
        // EXHAUSTED gets its own state instead of IDLE, so the list can tell "no further pages"
        // apart from a finished page load.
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
