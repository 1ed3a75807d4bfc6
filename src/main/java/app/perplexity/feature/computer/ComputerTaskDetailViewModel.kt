/*
 * Keeps the live view of one computer-task thread and the user's replies to it, all held in one
 * state flow. Entries arrive from three sources that all write into the same list: the loadThread
 * snapshot in refresh, the reconnect stream and the provisional-task observer. A follow-up first
 * shows an optimistic local entry, which is swapped for the backend entry as the creation stream
 * reports progress. After each change the suggested follow-ups and the pending workflow question
 * are worked out again from the entries by the top-level helpers. A new backend thread is
 * announced through continuationThreadId, which stays set until consumeContinuationThread clears
 * it.
 */
package app.perplexity.feature.computer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.perplexity.core.data.ComputerRelatedQuery
import app.perplexity.core.data.ComputerRepository
import app.perplexity.core.data.ComputerTaskCreationUpdate
import app.perplexity.core.data.ComputerThreadEntry
import app.perplexity.core.data.ComputerUserQuestionAnswer
import app.perplexity.core.data.ComputerUserQuestionField
import app.perplexity.core.data.ComputerUserQuestionOption
import app.perplexity.core.data.ComputerUserQuestions
import app.perplexity.core.data.ComputerWorkflowPayloadKind
import app.perplexity.core.data.TaskMode
import app.perplexity.core.data.applyReconnectUpdate
import app.perplexity.core.data.mergeComputerThreadEntry
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every change goes through mutableState.update, so coroutines started by init, refresh,
 * submissions and the reconnect stream can each change state without losing another's fields.
 */
class ComputerTaskDetailViewModel(
    private val threadId: String,
    private val repository: ComputerRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(ComputerTaskDetailState(threadId = threadId))
    val state: StateFlow<ComputerTaskDetailState> = mutableState
    /**
     * Stays set once the stream is launched, so startReconnect never runs a second reconnect
     * collector.
     */
    private var reconnectJob: Job? = null
    /**
     * The last backend uuid written to continuationThreadId; Progress and Complete for the same
     * uuid therefore announce it once, and each new submission resets it.
     */
    private var publishedContinuationId: String? = null

    init {
        startReconnect()
        viewModelScope.launch {
            // Non-null provisional entries are added or replaced by id: a new id is appended at
            // the end, a known one is merged in place with mergeComputerThreadEntry.
            repository.observeProvisionalTask(threadId).collect { provisional ->
                if (provisional != null) {
                    mutableState.update { state ->
                        val index = state.entries.indexOfFirst { it.id == provisional.id }
                        val entries = if (index < 0) {
                            state.entries + provisional
                        } else {
                            state.entries.toMutableList().also { mutable ->
                                mutable[index] = mergeComputerThreadEntry(mutable[index], provisional)
                            }
                        }
                        state.copy(
                            entries = entries,
                            pendingChoices = if (state.feedbackSubmitting) {
                                emptyList()
                            } else {
                                computerFeedbackChoices(entries)
                            },
                        )
                    }
                }
            }
        }
        refresh()
    }

    /**
     * Returns the Job so a caller can wait for the load; the reconnect stream keeps running
     * alongside it.
     */
    fun refresh(): Job = viewModelScope.launch {
        // The spinner shows only when nothing is on screen yet, so a refresh over loaded entries
        // keeps them visible.
        mutableState.update { it.copy(loading = it.entries.isEmpty(), error = null) }
        repository.loadThread(threadId)
            .onSuccess { detail ->
                mutableState.update { state ->
                    // Keep the entries already shown when the server returns none.
                    val entries = detail.entries.ifEmpty { state.entries }
                    // The result of questionState replaces both the pending question and the
                    // remembered submission key.
                    val (pendingQuestion, submittedQuestionKey) = questionState(entries, state.submittedQuestionKey)
                    // On success, suggestions are recomputed even if a submission is running, and
                    // any failed follow-up is forgotten, so retry afterwards refreshes instead of
                    // resending.
                    state.copy(
                        entries = entries,
                        hasNextPage = detail.hasNextPage,
                        nextCursor = detail.nextCursor,
                        creditsUsed = detail.creditsUsed,
                        workedFor = detail.workedFor,
                        loading = false,
                        error = null,
                        pendingChoices = computerFeedbackChoices(entries),
                        failedFeedback = null,
                        pendingQuestion = pendingQuestion,
                        submittedQuestionKey = submittedQuestionKey,
                    )
                }
            }
            .onFailure { error ->
                mutableState.update {
                    // A failed load over entries already shown is silent; only an empty screen
                    // gets an error message.
                    if (it.entries.isEmpty()) {
                        it.copy(
                            loading = false,
                            error = error.message ?: "Unable to load thread",
                        )
                    } else {
                        it.copy(loading = false)
                    }
                }
            }
    }

    fun setFeedbackInput(value: String) {
        // Typing clears failedFeedback, so an edited input makes retry refresh instead of
        // resending the failed text.
        mutableState.update { it.copy(feedbackInput = value, error = null, failedFeedback = null) }
    }

    /**
     * Selections are stored per fieldName as sets of option indices.
     */
    fun selectQuestionOption(field: ComputerUserQuestionField, index: Int, option: ComputerUserQuestionOption) {
        mutableState.update { state ->
            val current = state.selectedQuestionOptions[field.fieldName].orEmpty()
            // Multi-choice toggles: with {0, 2} selected, tapping 2 gives {0} and tapping 1 gives
            // {0, 1, 2}. Single choice always replaces the set, and tapping the same option again
            // keeps it.
            val selected = if (field.allowMultiChoice) {
                if (index in current) current - index else current + index
            } else {
                setOf(index)
            }
            val selectedOptions = state.selectedQuestionOptions.toMutableMap().apply {
                // An emptied set removes the field's key, so selectedAnswers sees no answer for
                // it.
                if (selected.isEmpty()) remove(field.fieldName) else put(field.fieldName, selected)
            }
            // Picking a free-text option makes its field the active text field; picking another
            // option in the active field clears it; choices in other fields leave it as it is.
            state.copy(
                selectedQuestionOptions = selectedOptions,
                activeFreeTextField = if (option.isFreeTextSelection) {
                    field.fieldName
                } else if (state.activeFreeTextField == field.fieldName) {
                    null
                } else {
                    state.activeFreeTextField
                },
                error = null,
            )
        }
    }

    fun setQuestionFreeText(fieldName: String, value: String) {
        mutableState.update {
            // Text is kept per field even after its option is deselected; selectedAnswers reads it
            // only while the free-text option is selected.
            it.copy(questionFreeText = it.questionFreeText + (fieldName to value), error = null)
        }
    }

    fun submitQuestionAnswers() {
        val state = mutableState.value
        // No pending question means nothing to answer. An empty answer list is dropped later by
        // sendQuestionAnswers.
        val questions = state.pendingQuestion ?: return
        sendQuestionAnswers(questions = questions, answers = selectedAnswers(state))
    }

    fun denyQuestionAnswers() {
        val state = mutableState.value
        val questions = state.pendingQuestion ?: return
        // A denial is sent even when nothing is selected, because sendQuestionAnswers checks for
        // empty answers only when not denied.
        sendQuestionAnswers(questions = questions, answers = selectedAnswers(state), denied = true)
    }

    fun submitFeedback(choice: ComputerFeedbackChoice? = null) {
        val initial = mutableState.value
        // A picked suggestion's query wins over the typed input; blank text or a submission
        // already running makes this a no-op.
        val content = (choice?.query ?: initial.feedbackInput).trim()
        if (content.isEmpty() || initial.feedbackSubmitting) return
        // A pending question takes the text as the answer to its first field.
        val pendingQuestion = initial.pendingQuestion
        if (pendingQuestion != null) {
            // A question with no fields ends the call silently, and the input is left as it was.
            val field = pendingQuestion.fields.firstOrNull() ?: return
            sendQuestionAnswers(
                questions = pendingQuestion,
                answers = listOf(
                    ComputerUserQuestionAnswer(
                        fieldName = field.fieldName,
                        answer = content,
                    ),
                ),
            )
            return
        }
        // Free-form follow-ups continue from the latest entry that carries a write token.
        val parent = if (choice == null) {
            initial.entries.asReversed().firstOrNull { it.id.isNotBlank() && it.readWriteToken.isNotBlank() }
        } else {
            null
        }
        // With no usable parent nothing is sent; the text goes into failedFeedback so retry can
        // try it again.
        if (choice == null && parent == null) {
            mutableState.update {
                it.copy(
                    error = "Unable to continue this conversation. Refresh and try again.",
                    failedFeedback = ComputerFeedbackChoice(content),
                )
            }
            return
        }
        // Random per call, so each submission's placeholder can be found and removed on its own.
        val optimisticId = "local-follow-up-${UUID.randomUUID()}"
        viewModelScope.launch {
            // Becomes true on Complete; later stream errors then leave the state alone.
            var completed = false
            // Cleared so that a backend uuid already announced for an earlier submission can be
            // announced again.
            publishedContinuationId = null
            mutableState.update {
                it.copy(
                    entries = it.entries + pendingFeedbackEntry(optimisticId, content),
                    feedbackInput = "",
                    feedbackSubmitting = true,
                    error = null,
                    pendingChoices = emptyList(),
                    failedFeedback = null,
                )
            }
            // Each submission sends a fresh frontend uuid.
            val frontendUuid = UUID.randomUUID().toString()
            val updates = if (choice != null) {
                repository.createTaskEvents(
                    query = content,
                    frontendUuid = frontendUuid,
                    relatedQueryUuid = choice.relatedQueryUuid,
                    mode = TaskMode.COMPUTER,
                )
            } else {
                // Cannot fail: with no choice and no parent the method returned above.
                val parentEntry = requireNotNull(parent)
                repository.continueTaskEvents(
                    content,
                    frontendUuid,
                    parentEntry.id,
                    parentEntry.readWriteToken,
                    mode = TaskMode.COMPUTER,
                )
            }
            // catch handles only errors from the update stream, not exceptions thrown inside
            // collect. On an error before completion the placeholder is removed, free-form text
            // goes back to the input, and the choice or text is kept in failedFeedback for retry.
            updates
                .catch { error ->
                    if (!completed) {
                        mutableState.update {
                            it.copy(
                                entries = it.entries.filterNot { entry -> entry.id == optimisticId },
                                feedbackSubmitting = false,
                                error = error.message ?: "Unable to send follow-up",
                                feedbackInput = if (choice == null) content else it.feedbackInput,
                                failedFeedback = choice ?: ComputerFeedbackChoice(content),
                                pendingChoices = computerFeedbackChoices(it.entries.filterNot { entry -> entry.id == optimisticId }),
                            )
                        }
                    }
                }
                .collect { update ->
                    when (update) {
                        is ComputerTaskCreationUpdate.Progress -> {
                            // A Progress with a blank backendUuid changes nothing, and the
                            // placeholder stays until a uuid arrives.
                            mergeContinuationEntry(optimisticId, update.backendUuid, content, update.status)
                            publishContinuation(update.backendUuid)
                        }
                        is ComputerTaskCreationUpdate.Complete -> {
                            // Set before the suspending merge, so a stream error after this point
                            // is ignored.
                            completed = true
                            mergeContinuationEntry(optimisticId, update.task.backendUuid, content, "COMPLETED")
                            mutableState.update {
                                it.copy(
                                    error = null,
                                    feedbackInput = "",
                                    feedbackSubmitting = false,
                                    pendingChoices = emptyList(),
                                    failedFeedback = null,
                                )
                            }
                            publishContinuation(update.task.backendUuid)
                        }
                    }
                }
        }
    }

    fun consumeContinuationThread() {
        // publishedContinuationId is left alone, so the same uuid is not announced again by later
        // updates of this submission.
        mutableState.update { it.copy(continuationThreadId = null) }
    }

    fun retry() {
        val state = mutableState.value
        val failed = state.failedFeedback
        // Without a failed follow-up, retry only reloads the thread.
        if (failed != null) {
            // A failed free-form follow-up is back in the input and is sent again as one.
            submitFeedback(failed.takeUnless { it.relatedQueryUuid.isEmpty() && it.query == state.feedbackInput.trim() })
        } else {
            refresh()
        }
    }

    private fun startReconnect() {
        if (reconnectJob != null) return
        // If the stream fails, catch ends it normally, so the code after collect still runs and
        // reconnecting is cleared again.
        reconnectJob = viewModelScope.launch {
            repository.observeThreadReconnect(threadId)
                .catch { error ->
                    mutableState.update { state ->
                        if (state.entries.isNotEmpty()) {
                            // With entries on screen, a failed reconnect only sets
                            // reconnectFailed; with none, an earlier error message is kept in
                            // preference to the new one.
                            state.copy(loading = false, reconnecting = false, reconnectFailed = true)
                        } else {
                            state.copy(
                                reconnecting = false,
                                loading = false,
                                error = state.error ?: error.message ?: "Unable to reconnect thread",
                            )
                        }
                    }
                }
                .collect { update ->
                    mutableState.update { state ->
                        val entries = state.entries.applyReconnectUpdate(update)
                        val (pendingQuestion, submittedQuestionKey) = questionState(entries, state.submittedQuestionKey)
                        state.copy(
                            entries = entries,
                            reconnecting = true,
                            reconnectFailed = false,
                            pendingChoices = if (state.feedbackSubmitting) {
                                emptyList()
                            } else {
                                computerFeedbackChoices(entries)
                            },
                            pendingQuestion = pendingQuestion,
                            submittedQuestionKey = submittedQuestionKey,
                        )
                    }
                }
            // A stream that ends normally is no longer receiving.
            mutableState.update { it.copy(reconnecting = false) }
        }
    }

    // Announces a new backend thread once, unless it is this thread.
    private fun publishContinuation(backendUuid: String) {
        // Example: Progress with "b1" then Complete with "b1" sets continuationThreadId once; a
        // uuid equal to threadId or blank is never announced.
        if (backendUuid.isNotBlank() && backendUuid != threadId && publishedContinuationId != backendUuid) {
            publishedContinuationId = backendUuid
            mutableState.update { it.copy(continuationThreadId = backendUuid) }
        }
    }

    // Replaces the optimistic entry with the backend entry it turned into.
    private suspend fun mergeContinuationEntry(optimisticId: String, backendUuid: String, query: String, status: String) {
        // A blank uuid means no backend entry to merge yet, so the placeholder stays.
        if (backendUuid.isBlank()) return
        // Waits for the first provisional value for the uuid; if that flow ends without one, a
        // minimal entry with the given status is used.
        val provisional = repository.observeProvisionalTask(backendUuid).firstOrNull()
            ?: ComputerThreadEntry(backendUuid, query, "", status, null, emptyList())
        mutableState.update { state ->
            val optimistic = state.entries.firstOrNull { it.id == optimisticId }
            val existing = state.entries.firstOrNull { it.id == backendUuid }
            // An existing backend entry is preferred over the placeholder as the merge base, so
            // repeated Progress updates fold into one entry.
            val merged = mergeComputerThreadEntry(existing ?: optimistic, provisional)
            state.copy(
                loading = false,
                entries = state.entries.filterNot { it.id == optimisticId || it.id == backendUuid } + merged,
                error = null,
            )
        }
    }

    private fun sendQuestionAnswers(
        questions: ComputerUserQuestions,
        answers: List<ComputerUserQuestionAnswer>,
        denied: Boolean = false,
    ) {
        // Empty answers are dropped unless this is a denial, and a second submission while one
        // runs is ignored.
        if (!denied && answers.isEmpty()) return
        if (mutableState.value.feedbackSubmitting) return
        viewModelScope.launch {
            mutableState.update { it.copy(feedbackSubmitting = true, error = null) }
            // Answers go to the context of the newest entry that has one, falling back to
            // threadId.
            val latest = mutableState.value.entries.asReversed().firstOrNull { it.contextUuid.isNotBlank() }
            repository.submitUserQuestions(
                contextUuid = latest?.contextUuid ?: threadId,
                questions = questions,
                answers = answers,
                denied = denied,
            )
                .onSuccess { result ->
                    val continuation = result.backendUuid.takeIf { it.isNotBlank() && it != threadId }
                    if (continuation != null) {
                        repository.prepareContinuation(
                            backendUuid = continuation,
                            query = mutableState.value.entries.asReversed().firstOrNull { it.query.isNotBlank() }?.query.orEmpty(),
                        )
                    }
                    mutableState.update {
                        it.copy(
                            error = null,
                            feedbackInput = "",
                            feedbackSubmitting = false,
                            pendingChoices = emptyList(),
                            failedFeedback = null,
                            pendingQuestion = null,
                            submittedQuestionKey = submissionKey(questions),
                            continuationThreadId = continuation,
                            selectedQuestionOptions = emptyMap(),
                            questionFreeText = emptyMap(),
                            activeFreeTextField = null,
                        )
                    }
                    // An answer that stays in this thread reloads it to pick up the workflow's
                    // next step.
                    if (continuation == null) refresh()
                }
                .onFailure { error ->
                    mutableState.update {
                        // Selections, free text and pendingQuestion are kept, so the same answer
                        // can be sent again.
                        it.copy(
                            feedbackSubmitting = false,
                            error = "Unable to submit response. Please try again.",
                        )
                    }
                }
        }
    }

    class Factory(
        private val threadId: String,
        private val repository: ComputerRepository,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored; this factory always builds this ViewModel and casts it unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ComputerTaskDetailViewModel(threadId, repository) as T
        }
    }
}

// Latest question of a workflow that is waiting for the user.
private fun feedbackQuestion(entries: List<ComputerThreadEntry>): ComputerUserQuestions? {
    // Newest entry first, and within it the last step and its last item, so the most recent
    // question in an awaiting workflow wins.
    return entries.asReversed().asSequence()
        .mapNotNull { it.workflow }
        .filter { it.status == "WORKFLOW_AWAITING_USER" }
        .flatMap { workflow -> workflow.steps.asReversed().asSequence() }
        .flatMap { step -> step.items.asReversed().asSequence() }
        .mapNotNull { it.userQuestions }
        .firstOrNull()
}

// Hides a question that was already answered while its workflow still waits.
internal fun ComputerTaskDetailViewModel.questionState(
    entries: List<ComputerThreadEntry>,
    submittedQuestionKey: String?,
): Pair<ComputerUserQuestions?, String?> {
    val question = feedbackQuestion(entries)
    // Example with remembered key "k1": a current question with key "k1" stays hidden and keeps
    // the key; a new question "k2" shows and drops the key; no question while some workflow still
    // waits keeps "k1"; otherwise both are cleared.
    return when {
        submittedQuestionKey == null -> question to null
        question?.let { submissionKey(it) } == submittedQuestionKey -> null to submittedQuestionKey
        question != null -> question to null
        entries.any { it.workflow?.status == "WORKFLOW_AWAITING_USER" } -> null to submittedQuestionKey
        else -> null to null
    }
}

/**
 * Uses answerSubmissionUuid, or responseEndpoint when that is blank.
 */
private fun ComputerTaskDetailViewModel.submissionKey(questions: ComputerUserQuestions): String =
    questions.answerSubmissionUuid.ifBlank { questions.responseEndpoint }

private fun ComputerTaskDetailViewModel.selectedAnswers(state: ComputerTaskDetailState): List<ComputerUserQuestionAnswer> =
    state.pendingQuestion?.fields.orEmpty().mapNotNull { field ->
        val selected = state.selectedQuestionOptions[field.fieldName].orEmpty()
        // Indices are sorted and out-of-range ones dropped. Example: options A, B, Other (free
        // text), selection {2, 0}, free text " x " gives "A, x".
        val answer = selected.sorted().mapNotNull { index ->
            val option = field.options.getOrNull(index) ?: return@mapNotNull null
            if (option.isFreeTextSelection) {
                state.questionFreeText[field.fieldName].orEmpty().trim()
            } else {
                option.title.trim()
            }
        }.filter { it.isNotEmpty() }.joinToString(", ")
        // A field whose parts are all empty gets no answer object at all.
        answer.takeIf { it.isNotEmpty() }?.let {
            ComputerUserQuestionAnswer(fieldName = field.fieldName, answer = it)
        }
    }

fun computerFeedbackChoices(entries: List<ComputerThreadEntry>): List<ComputerFeedbackChoice> {
    // Newest entries first; structured related queries come before the legacy strings of the same
    // entry, and legacy strings already present as structured queries are skipped by exact text.
    val structuredQuestions =
        entries.asReversed().flatMap { entry ->
            val structured = entry.relatedQueryItems.map { it.toFeedbackChoice() }
            val structuredTexts = entry.relatedQueryItems.map { it.query }.toSet()
            val legacy =
                entry.relatedQueries
                    .filterNot { it in structuredTexts }
                    .map { ComputerFeedbackChoice(query = it) }
            structured + legacy
        }
    // Newest entries first here too.
    val toolQuestions =
        entries.asReversed().asSequence()
            .mapNotNull { it.workflow }
            .flatMap { it.steps.asSequence() }
            .flatMap { it.items.asSequence() }
            .filter { it.payloadKind == ComputerWorkflowPayloadKind.USER_QUESTIONS && it.userQuestions == null }
            .flatMap { it.content.asSequence() }
            .map { ComputerFeedbackChoice(query = it) }
            .toList()
    // Trimmed, empty queries dropped, duplicates removed ignoring case keeping the first, at most
    // four.
    return (structuredQuestions + toolQuestions)
        .map { choice -> choice.copy(query = choice.query.trim(), label = choice.label.trim()) }
        .filter { it.query.isNotEmpty() }
        .distinctBy { it.query.lowercase() }
        .take(4)
}

private fun ComputerRelatedQuery.toFeedbackChoice(): ComputerFeedbackChoice =
    ComputerFeedbackChoice(
        query = query,
        label = displayText.takeIf { it.isNotBlank() } ?: query,
        relatedQueryUuid = uuid,
    )

/**
 * Placeholder shown while a follow-up is being sent; its status "PENDING" lasts until
 * mergeContinuationEntry replaces it or the send fails.
 */
internal fun pendingFeedbackEntry(id: String, query: String): ComputerThreadEntry =
    ComputerThreadEntry(
        id = id,
        query = query,
        answer = "",
        status = "PENDING",
        null,
        structuredAnswerBlocks = emptyList(),
    )
