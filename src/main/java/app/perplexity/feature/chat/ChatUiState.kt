/*
 * Holds one immutable snapshot of what the chat screen shows: the draft input, the messages and
 * follow-ups, login and submit flags, separate error texts for chat, history and spaces, the model
 * picker, the history sheet, and the library with its spaces and the threads, pages, skills and
 * connectors of an open space. Being a data class, a change is made by building a new copy with
 * only the changed fields set.
 */
package app.perplexity.feature.chat

import app.perplexity.core.data.ChatModel
import app.perplexity.core.data.ComputerThreadInfo
import app.perplexity.core.data.SpaceConnectorInfo
import app.perplexity.core.data.SpacePageInfo
import app.perplexity.core.data.SpaceSkillInfo
import app.perplexity.core.data.SpaceThreadInfo
import app.perplexity.core.data.TaskMode

/**
 * With every default the state is logged out, not submitting and not loading, with empty lists, no
 * errors, no active thread or space, history on COMPUTER, library on THREADS and a space on
 * OVERVIEW.
 */
data class ChatUiState(
    val input: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val followUps: List<String> = emptyList(),
    val isLoggedIn: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val historyError: String? = null,
    // Model picker; defaults to a single "Best" option.
    val models: List<ChatModel> = listOf(ChatModel("", "Best")),
    val selectedModel: ChatModel = ChatModel("", "Best"),
    val history: List<ComputerThreadInfo> = emptyList(),
    val historyVisible: Boolean = false,
    val activeThreadId: String? = null,
    val historyLoading: Boolean = false,
    // Which panel the history sheet is browsing.
    val historyMode: TaskMode = TaskMode.COMPUTER,
    // Library navigation state.
    val libraryTab: LibraryTab = LibraryTab.THREADS,
    val spaces: List<ChatSpace> = emptyList(),
    val activeSpace: ChatSpace? = null,
    val createSpaceVisible: Boolean = false,
    val spaceDraft: String = "",
    val spacesLoading: Boolean = false,
    val spacesError: String? = null,
    val spacesFromCloud: Boolean = false,
    // Sub-tab chosen inside an open Space.
    val spaceTab: SpaceTab = SpaceTab.OVERVIEW,
    val spaceThreads: List<SpaceThreadInfo> = emptyList(),
    val spacePages: List<SpacePageInfo> = emptyList(),
    val spaceSkills: List<SpaceSkillInfo> = emptyList(),
    val spaceConnectors: List<SpaceConnectorInfo> = emptyList(),
)
