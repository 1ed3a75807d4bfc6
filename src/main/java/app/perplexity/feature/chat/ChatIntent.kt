/*
 * Defines the closed set of actions the chat screen can dispatch, as one sealed interface whose
 * variants either carry a payload (text, a model, a tab, a space or a thread) or, as data objects,
 * carry none.
 */
package app.perplexity.feature.chat

import app.perplexity.core.data.ChatModel
import app.perplexity.core.data.ComputerThreadInfo
import app.perplexity.core.data.SpaceThreadInfo
import app.perplexity.core.data.TaskMode

/**
 * Because the interface is sealed, every variant is known at compile time, so a when over
 * ChatIntent can be exhaustive without an else branch.
 */
sealed interface ChatIntent {
    data class SetInput(val value: String) : ChatIntent
    data class FollowUp(val value: String) : ChatIntent
    data class SelectModel(val model: ChatModel) : ChatIntent
    data class SelectLibraryTab(val tab: LibraryTab) : ChatIntent
    data class SelectSpaceTab(val tab: SpaceTab) : ChatIntent
    data class SetSpaceDraft(val value: String) : ChatIntent
    data object ToggleCreateSpace : ChatIntent
    data object CreateSpace : ChatIntent
    data class OpenSpace(val space: ChatSpace) : ChatIntent
    data class DeleteSpace(val space: ChatSpace) : ChatIntent
    data object CloseSpace : ChatIntent
    data object Submit : ChatIntent
    data object Cancel : ChatIntent
    data object NewThread : ChatIntent
    data class OpenThread(val thread: ComputerThreadInfo) : ChatIntent
    data class DeleteThread(val thread: ComputerThreadInfo) : ChatIntent
    data object RefreshHistory : ChatIntent
    data class SelectHistoryMode(val mode: TaskMode) : ChatIntent
    data object ToggleHistory : ChatIntent

    /**
     * Takes a SpaceThreadInfo, unlike OpenThread and DeleteThread, which take a
     * ComputerThreadInfo.
     */
    data class OpenSpaceThread(val thread: SpaceThreadInfo) : ChatIntent
}
