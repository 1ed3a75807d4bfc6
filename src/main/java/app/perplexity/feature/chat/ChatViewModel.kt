/*
 * Turns user intents into state changes and background calls, and exposes the result as one state
 * flow. Each handler writes through mutableState.update with copy, so concurrent coroutines only
 * replace the fields they name. A question goes from dispatch to submit, which appends a user
 * message and an empty streaming assistant message and streams the repository answer. If the
 * stream ends complete but blank, submit polls the stored thread for the answer. The capability
 * field links successive submits into one thread, while space and history handlers set a loading
 * flag, call an optional repository, then fold success or failure into state.
 */
package app.perplexity.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.perplexity.core.auth.AuthSession
import app.perplexity.core.data.ChatRepository
import app.perplexity.core.data.ChatStreamUpdate
import app.perplexity.core.data.ChatThreadCapability
import app.perplexity.core.data.ComputerRepository
import app.perplexity.core.data.ComputerThreadEntry
import app.perplexity.core.data.ComputerThreadHistoryKey
import app.perplexity.core.data.ComputerThreadHistoryStore
import app.perplexity.core.data.ComputerThreadInfo
import app.perplexity.core.data.SpaceRepository
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val repository: ChatRepository,
    authSession: AuthSession,
    private val androidDeviceId: String,
    internal val threadRepository: ComputerRepository? = null,
    internal val historyStore: ComputerThreadHistoryStore? = null,
    private val spaceRepository: SpaceRepository? = null,
) : ViewModel() {

    /**
     * Builds the view model from constructor dependencies that outlive it.
     */
    class Factory(
        private val repository: ChatRepository,
        private val authSession: AuthSession,
        private val androidDeviceId: String,
        private val threadRepository: ComputerRepository? = null,
        private val historyStore: ComputerThreadHistoryStore? = null,
        private val spaceRepository: SpaceRepository? = null,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create ignores modelClass and always returns a
         * ChatViewModel, so this factory must only be asked for that type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ChatViewModel(
                repository,
                authSession,
                androidDeviceId,
                threadRepository,
                historyStore,
                spaceRepository,
            ) as T
        }
    }

    /**
     * Only isLoggedIn is seeded here, from the session's current value; later changes arrive
     * through collectAuthToken.
     */
    internal val mutableState = MutableStateFlow(
        ChatUiState(
            isLoggedIn = authSession.isAuthenticated.value,
        ),
    )
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    /**
     * Holds the thread handle from the last answer or opened thread. Submit passes it as previous,
     * so a non-null value continues that thread and null starts a new one.
     */
    internal var capability: ChatThreadCapability? = null
    /**
     * Kept so Cancel, NewThread and openThread can stop an answer that is still streaming.
     */
    internal var submitJob: Job? = null

    /**
     * Starts three independent coroutines in viewModelScope, so all are cancelled when the view
     * model is cleared. History collection starts only when a history store was supplied.
     */
    init {
        historyStore?.let { store ->
            viewModelScope.launch {
                collectHistory(store)
            }
        }
        viewModelScope.launch {
            collectAuthToken(authSession)
        }
        viewModelScope.launch {
            // A failed or empty model load leaves the default model list and selection untouched.
            // A successful one selects the first model returned.
            repository.loadModels().onSuccess { models ->
                if (models.isNotEmpty()) {
                    mutableState.update { state -> state.copy(models = models, selectedModel = models.first()) }
                }
            }
        }
    }

    fun dispatch(intent: ChatIntent) {
        // Each branch only edits state or starts a coroutine, so dispatch returns at once. Results
        // arrive later through state.
        when (intent) {
            is ChatIntent.SetInput -> mutableState.update { it.copy(input = intent.value, error = null) }
            is ChatIntent.FollowUp -> {
                // The input is written first because submit reads the query from state, not from
                // the intent.
                mutableState.update { it.copy(input = intent.value, error = null) }
                submit()
            }
            is ChatIntent.SelectModel -> mutableState.update { it.copy(selectedModel = intent.model) }
            // Toggling history also closes any open space, so the two panels are never shown
            // together.
            ChatIntent.ToggleHistory -> mutableState.update {
                it.copy(historyVisible = !it.historyVisible, activeSpace = null)
            }
            ChatIntent.NewThread -> {
                // Cancelling a running answer and dropping the capability make the next submit
                // start a new thread instead of continuing the previous one.
                submitJob?.cancel()
                // The submitting flag is also reset, since the cancelled job may not reach its own
                // reset.
                capability = null
                mutableState.update {
                    it.copy(
                        input = "",
                        submitting = false,
                        messages = emptyList(),
                        followUps = emptyList(),
                        error = null,
                        historyVisible = false,
                        activeThreadId = null,
                    )
                }
            }
            // Refreshes history for whatever mode is currently in state.
            ChatIntent.RefreshHistory -> refreshHistory()
            is ChatIntent.SelectHistoryMode -> {
                // History is cleared before the refresh so entries from the previous mode don't
                // show under the new one.
                mutableState.update { state ->
                    state.copy(
                        historyMode = intent.mode,
                        history = emptyList(),
                    )
                }
                refreshHistory()
            }
            is ChatIntent.OpenThread -> openThread(intent.thread)
            is ChatIntent.DeleteThread -> deleteThread(intent.thread)
            is ChatIntent.SelectLibraryTab -> {
                mutableState.update { it.copy(libraryTab = intent.tab, activeSpace = null) }
                // Spaces are only fetched for a signed-in user, and only when the spaces tab is
                // chosen.
                if (intent.tab == LibraryTab.SPACES && mutableState.value.isLoggedIn) refreshSpaces()
            }
            is ChatIntent.OpenSpace -> openSpace(intent.space)
            is ChatIntent.SelectSpaceTab -> mutableState.update { it.copy(spaceTab = intent.tab) }
            is ChatIntent.OpenSpaceThread -> openThread(
                ComputerThreadInfo(
                    intent.thread.id,
                    intent.thread.contextId,
                    intent.thread.readWriteToken,
                    intent.thread.title,
                    intent.thread.title,
                    intent.thread.preview,
                    intent.thread.status,
                    "",
                    "",
                    0L,
                ),
            )
            // Resets the tab to overview so the next opened space doesn't inherit the old tab.
            ChatIntent.CloseSpace -> mutableState.update {
                it.copy(
                    activeSpace = null,
                    spaceTab = SpaceTab.OVERVIEW,
                )
            }
            // Each toggle clears the draft, so reopening the dialog starts empty.
            ChatIntent.ToggleCreateSpace -> mutableState.update {
                it.copy(createSpaceVisible = !it.createSpaceVisible, spaceDraft = "")
            }
            is ChatIntent.SetSpaceDraft -> mutableState.update { it.copy(spaceDraft = intent.value) }
            // A title that is blank after trimming is ignored without any error.
            ChatIntent.CreateSpace -> {
                val title = mutableState.value.spaceDraft.trim()
                if (title.isNotEmpty()) createSpace(title)
            }
            is ChatIntent.DeleteSpace -> deleteSpace(intent.space)
            ChatIntent.Submit -> submit()
            ChatIntent.Cancel -> {
                // Every message still flagged as streaming is marked finished, not just the latest
                // assistant message, so no spinner is left behind.
                submitJob?.cancel()
                mutableState.update { state ->
                    state.copy(
                        submitting = false,
                        messages = state.messages.map { if (it.streaming) it.copy(streaming = false) else it },
                    )
                }
            }
        }
    }

    private fun submit() {
        // A snapshot is taken before the update below, so the selected model sent with the request
        // is the one chosen at submit time.
        val current = mutableState.value
        val query = current.input.trim()
        // Submitting while signed out, while another answer runs, or with only whitespace does
        // nothing, and the input is kept.
        if (!current.isLoggedIn || current.submitting || query.isEmpty()) return
        // The assistant message gets a known id so streamed chunks, errors and the reconciled
        // answer can all find the same message.
        val assistantId = UUID.randomUUID().toString()
        mutableState.update { state ->
            state.copy(
                input = "",
                error = null,
                submitting = true,
                messages = state.messages +
                    ChatMessage(UUID.randomUUID().toString(), ChatRole.USER, query) +
                    ChatMessage(assistantId, ChatRole.ASSISTANT, "", streaming = true),
                followUps = emptyList(),
            )
        }
        // The job is stored before it has run any code, so a Cancel dispatched right after submit
        // can still reach it.
        submitJob = viewModelScope.launch {
            // This holder is handed to the collector and read once collection ends, so the code
            // below sees whatever the collector left in it.
            val finalEvent = Ref.ObjectRef<ChatStreamUpdate?>()
            repository.ask(
                query = query,
                frontendUuid = UUID.randomUUID().toString(),
                androidDeviceId = androidDeviceId,
                timezone = TimeZone.getDefault().id,
                language = Locale.getDefault().toLanguageTag(),
                previous = capability,
                modelPreference = current.selectedModel.apiName,
            )
                .catch { throwable -> handleSubmitError(throwable, assistantId) }
                .collect(StreamUpdateCollector(finalEvent, this@ChatViewModel, assistantId))
            // The follow-up step runs only for a terminal event marked complete with a blank
            // answer. A stream that fails, or ends without a complete event, skips it.
            val terminal = finalEvent.element
            if (terminal?.complete == true && terminal.answer.isBlank()) {
                // The event's own capability is preferred over the field because it may name a
                // thread that this submit just created.
                reconcileGeneratedAnswer(assistantId, query, terminal.capability ?: capability)
            }
        }
    }

    /**
     * Fills in an answer that the stream reported as complete but sent without text, by reading
     * the stored thread. It always clears submitting and the streaming flag on the message,
     * whichever way it ends.
     */
    private suspend fun reconcileGeneratedAnswer(
        assistantId: String,
        query: String,
        remoteCapability: ChatThreadCapability?,
    ) {
        val repo = threadRepository
        val threadId = remoteCapability?.backendUuid
        // Without a thread repository or a thread id there is nothing to poll, so the message is
        // simply closed as it stands.
        if (repo == null || threadId.isNullOrBlank()) {
            mutableState.update { state ->
                state.copy(
                    submitting = false,
                    messages = state.messages.map {
                        if (it.id == assistantId) it.copy(streaming = false) else it
                    },
                )
            }
            return
        }
        // Poll the stored thread a few times until the generated answer has been synced.
        for (delayMs in listOf(0L, 300L, 700L, 1_500L)) {
            // Attempts wait 0, 300, 700 and 1500 ms, giving four reads over about 2.5 seconds in
            // all.
            if (delayMs > 0L) delay(delayMs)
            // A failed load counts like a missing answer, and the loop moves on to the next
            // attempt.
            val entry = repo.loadThread(threadId).getOrNull()
                ?.entries
                ?.let { entries -> entries.lastOrNull { it.id == threadId } ?: entries.lastOrNull { it.query.trim() == query } }
            // An entry with a blank answer, by chatAnswer's fallbacks, doesn't count, and the loop
            // retries.
            val reconciled = entry?.takeIf { it.chatAnswer().isNotBlank() } ?: continue
            mutableState.update { state ->
                state.copy(
                    submitting = false,
                    error = null,
                    messages = state.messages.map {
                        if (it.id == assistantId) {
                            it.copy(text = reconciled.chatAnswer(), streaming = false)
                        } else {
                            it
                        }
                    },
                    followUps = reconciled.relatedQueries.ifEmpty { state.followUps },
                )
            }
            return
        }
        // Reached only after all four attempts failed; the message stays empty and an error asks
        // the user to reopen the thread.
        mutableState.update { state ->
            state.copy(
                submitting = false,
                messages = state.messages.map {
                    if (it.id == assistantId) it.copy(streaming = false) else it
                },
                error = "回答已生成，但移动端同步仍在延迟；请重新打开此会话。",
            )
        }
    }

    internal fun refreshHistory() {
        val store = historyStore ?: return
        // The mode is read before launching, so the refresh targets the mode that was selected
        // when it was requested.
        val requestedMode = mutableState.value.historyMode
        viewModelScope.launch {
            // Nothing here clears historyLoading again; this function only sets it and asks the
            // store to refresh.
            mutableState.update { it.copy(historyLoading = true) }
            store.refresh(ComputerThreadHistoryKey.of(requestedMode))
        }
    }

    internal fun refreshSpaces() {
        val repo = spaceRepository ?: return
        viewModelScope.launch {
            mutableState.update { it.copy(spacesLoading = true, spacesError = null) }
            // On success the whole list is replaced with cloud data; on failure the old list is
            // kept and only the error is set.
            repo.loadSpaces().fold(
                onSuccess = { items ->
                    mutableState.update { state ->
                        state.copy(
                            spacesLoading = false,
                            spacesFromCloud = true,
                            spaces = items.map {
                                // The age label and emoji are derived through relativeAge and
                                // decodeEmoji, which both fall back to a default instead of
                                // throwing.
                                ChatSpace(
                                    id = it.id,
                                    title = it.title,
                                    age = relativeAge(it.updatedDatetime),
                                    isPrivate = it.isPrivate,
                                    slug = it.slug,
                                    description = it.description,
                                    threadCount = it.threadCount,
                                    pageCount = it.pageCount,
                                    instructions = it.instructions,
                                    emoji = decodeEmoji(it.emoji),
                                )
                            },
                        )
                    }
                },
                onFailure = { error ->
                    mutableState.update {
                        // The throwable's message is shown when present, otherwise a fixed
                        // fallback text.
                        it.copy(spacesLoading = false, spacesError = error.message ?: "无法加载云端空间")
                    }
                },
            )
        }
    }

    private fun createSpace(title: String) {
        val repo = spaceRepository
        // Signed-out users and a missing repository get an error instead of a request.
        if (!mutableState.value.isLoggedIn || repo == null) {
            mutableState.update { it.copy(spacesError = "Sign in to create a space") }
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(spacesLoading = true, spacesError = null) }
            // On success the new space is put first, with any entry of the same id dropped. It
            // then opens on the threads tab with empty lists, and its age gets a fixed label
            // rather than relativeAge.
            repo.createSpace(title).fold(
                onSuccess = { created ->
                    val space = ChatSpace(
                        id = created.id,
                        title = created.title,
                        age = "刚刚",
                        isPrivate = created.isPrivate,
                        slug = created.slug,
                        description = created.description,
                        threadCount = created.threadCount,
                        pageCount = created.pageCount,
                        instructions = created.instructions,
                        emoji = decodeEmoji(created.emoji),
                    )
                    mutableState.update { state ->
                        state.copy(
                            spacesFromCloud = true,
                            spaces = listOf(space) + state.spaces.filterNot { it.id == space.id },
                            activeSpace = space,
                            spaceTab = SpaceTab.THREADS,
                            spaceThreads = emptyList(),
                            spacePages = emptyList(),
                            spaceSkills = emptyList(),
                            spaceConnectors = emptyList(),
                            createSpaceVisible = false,
                            spaceDraft = "",
                            spacesLoading = false,
                        )
                    }
                },
                onFailure = { error ->
                    mutableState.update {
                        it.copy(spacesLoading = false, spacesError = error.message ?: "无法创建云端空间")
                    }
                },
            )
        }
    }

    private fun openSpace(space: ChatSpace) {
        val repo = spaceRepository
        // A blank slug is rejected here because the detail request needs it.
        if (!mutableState.value.isLoggedIn || repo == null || space.slug.isBlank()) {
            mutableState.update { it.copy(spacesError = "Unable to load space") }
            return
        }
        viewModelScope.launch {
            // The space is shown at once with emptied lists, so content from a previously open
            // space never appears under this one while loading.
            mutableState.update {
                it.copy(
                    activeSpace = space,
                    spaceTab = SpaceTab.THREADS,
                    spaceThreads = emptyList(),
                    spacePages = emptyList(),
                    spaceSkills = emptyList(),
                    spaceConnectors = emptyList(),
                    spacesLoading = true,
                    spacesError = null,
                )
            }
            // On failure the space stays open with empty lists and an error.
            repo.loadSpaceDetail(space.slug, space.id).fold(
                onSuccess = { detail ->
                    mutableState.update { state ->
                        state.copy(
                            spacesLoading = false,
                            activeSpace = space.copy(
                                title = detail.space.title,
                                isPrivate = detail.space.isPrivate,
                                description = detail.space.description,
                                threadCount = detail.space.threadCount,
                                pageCount = detail.space.pageCount,
                                instructions = detail.space.instructions,
                            ),
                            spaceTab = SpaceTab.THREADS,
                            spaceThreads = detail.threads,
                            spacePages = detail.pages,
                            spaceSkills = detail.skills,
                            spaceConnectors = detail.connectors,
                        )
                    }
                },
                onFailure = { error ->
                    mutableState.update { it.copy(spacesLoading = false, spacesError = error.message ?: "无法加载空间") }
                },
            )
        }
    }

    private fun deleteSpace(space: ChatSpace) {
        val repo = spaceRepository
        if (!mutableState.value.isLoggedIn || repo == null) {
            mutableState.update { it.copy(spacesError = "Unable to delete space") }
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(spacesLoading = true, spacesError = null) }
            // Success removes the space by id and closes whichever space is open; failure leaves
            // the list unchanged.
            repo.deleteSpace(space.id).fold(
                onSuccess = {
                    mutableState.update {
                        it.copy(
                            spacesLoading = false,
                            activeSpace = null,
                            spaces = it.spaces.filterNot { entry -> entry.id == space.id },
                        )
                    }
                },
                onFailure = { error ->
                    mutableState.update { it.copy(spacesLoading = false, spacesError = error.message ?: "无法删除云端空间") }
                },
            )
        }
    }

    private fun openThread(thread: ComputerThreadInfo) {
        // Without a thread repository the request is ignored without feedback.
        val repo = threadRepository ?: return
        viewModelScope.launch {
            mutableState.update { it.copy(historyLoading = true, error = null) }
            // Nothing from the thread is applied until the load succeeds, and a failure leaves the
            // current conversation as it was.
            repo.loadThread(thread.uuid).fold(
                onSuccess = { detail ->
                    val last = detail.entries.lastOrNull()
                    // A running answer would put its own thread back, so it is stopped first.
                    submitJob?.cancel()
                    capability = ChatThreadCapability(
                        backendUuid = last?.id?.takeIf { it.isNotBlank() } ?: thread.uuid,
                        contextUuid = last?.contextUuid?.takeIf { it.isNotBlank() } ?: thread.contextUuid,
                        readWriteToken = last?.readWriteToken?.takeIf { it.isNotBlank() } ?: thread.readWriteToken,
                    )
                    val messages = detail.entries.flatMap { entry ->
                        buildList {
                            // Message ids come from the entry id plus a suffix, so each question
                            // and answer pair gets stable distinct ids. Blank halves are left out.
                            if (entry.query.isNotBlank()) add(ChatMessage(entry.id + "-q", ChatRole.USER, entry.query))
                            val answer = entry.chatAnswer()
                            if (answer.isNotBlank()) add(ChatMessage(entry.id + "-a", ChatRole.ASSISTANT, answer))
                        }
                    }
                    mutableState.update { state ->
                        state.copy(
                            historyLoading = false,
                            historyVisible = false,
                            submitting = false,
                            activeThreadId = thread.uuid,
                            messages = messages,
                            followUps = last?.relatedQueries.orEmpty(),
                        )
                    }
                },
                onFailure = { throwable ->
                    mutableState.update {
                        it.copy(historyLoading = false, error = throwable.message ?: "Unable to open chat")
                    }
                },
            )
        }
    }

    private fun deleteThread(thread: ComputerThreadInfo) {
        val repo = threadRepository ?: return
        viewModelScope.launch {
            // The history row is removed before the network call. The returned value, null when
            // there is no store, is kept to restore it.
            val removed = historyStore?.removeOptimistically(thread.uuid)
            repo.deleteThread(thread.uuid, thread.readWriteToken).fold(
                onSuccess = {
                    // The deleted thread can't be continued, so the next submit starts a new one.
                    if (mutableState.value.activeThreadId == thread.uuid) capability = null
                    mutableState.update { state ->
                        state.copy(
                            messages = if (state.activeThreadId == thread.uuid) emptyList() else state.messages,
                            activeThreadId = state.activeThreadId.takeIf { activeId -> activeId != thread.uuid },
                        )
                    }
                },
                onFailure = { throwable ->
                    removed?.let { historyStore?.restore(it) }
                    mutableState.update { it.copy(error = throwable.message ?: "Unable to delete chat") }
                },
            )
        }
    }

}

/**
 * Picks the first non-blank source: answer, then answerMarkdown, then the last described goal of a
 * plan marked final. Last come the structured blocks, each using its answer or else its
 * concatenated chunks, joined by newlines and trimmed. The result is empty when all sources are
 * blank.
 */
internal fun ComputerThreadEntry.chatAnswer(): String =
    answer.ifBlank { answerMarkdown }.ifBlank {
        plan?.takeIf { it.final }?.goals?.lastOrNull { !it.description.isNullOrBlank() }?.description.orEmpty()
    }.ifBlank {
        structuredAnswerBlocks.joinToString("\n") { block ->
            block.answer.ifBlank { block.chunks.joinToString(separator = "") }
        }.trim()
    }

/**
 * Reads the input as decimal code points separated by '-', e.g. "65-66" gives "AB". Empty parts
 * are skipped. Blank input, a non-number or an invalid code point yields the folder emoji.
 */
internal fun decodeEmoji(encoded: String): String =
    runCatching {
        encoded.split('-').filter { it.isNotBlank() }.joinToString(separator = "") { codePoint ->
            String(Character.toChars(codePoint.toInt()))
        }.ifBlank { "📁" }
    }.getOrDefault("📁")

/**
 * Turns an ISO-8601 instant into a coarse age label, and uses a fixed fallback label when parsing
 * fails.
 */
internal fun relativeAge(timestamp: String): String =
    runCatching {
        // Future timestamps are clamped to zero days, so they read as today.
        val days = ChronoUnit.DAYS.between(Instant.parse(timestamp), Instant.now()).coerceAtLeast(0)
        // Weeks cover 7 to 34 days, e.g. 34 gives 4. Months divide by 30 from 35 days, so 35 gives
        // 1 and 364 gives 12. From 365 days on, the count is whole years.
        when {
            days == 0L -> "今天"
            days < 7 -> "${days}天"
            days < 35 -> "${days / 7}周"
            days < 365 -> "${days / 30}月"
            else -> "${days / 365}年"
        }
    }.getOrDefault("最近")
