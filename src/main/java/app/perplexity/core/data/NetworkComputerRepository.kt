/*
 * Implements ComputerRepository on top of PerplexityApi and up to four optional streaming clients.
 * One-shot calls are wrapped in runCatching, so network errors and failed preconditions come back
 * as Result failures. Streaming methods return cold flows. When their client is missing, the flow
 * is empty, or for task creation it throws once collected. Task creation in COMPUTER mode first
 * passes requireComputerAccess. In-progress entries are merged into a StateFlow map keyed by
 * backend UUID, and observers watch one key each. A per-UUID structured-answer reducer is shared
 * between cacheProvisional and reconnect observation, so its state builds up across payloads for
 * the same id.
 */
package app.perplexity.core.data

import app.perplexity.core.model.ModelConfigResponse
import app.perplexity.core.network.ComputerAskClient
import app.perplexity.core.network.ComputerAskRequest
import app.perplexity.core.network.EntryCreationEventsClient
import app.perplexity.core.network.PerplexityApi
import app.perplexity.core.network.RecentThreadUpdatesClient
import app.perplexity.core.network.RemoteDeleteThreadRequest
import app.perplexity.core.network.RemoteListAskThreadsRequest
import app.perplexity.core.network.RemoteSubmitUserQuestionsRequest
import app.perplexity.core.network.RemoteThread
import app.perplexity.core.network.RemoteUserQuestionAnswer
import app.perplexity.core.network.RemoteUserQuestionsResult
import app.perplexity.core.network.ThreadReconnectClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class NetworkComputerRepository(
    private val api: PerplexityApi,
    private val recentUpdatesClient: RecentThreadUpdatesClient? = null,
    private val threadReconnectClient: ThreadReconnectClient? = null,
    private val computerAskClient: ComputerAskClient? = null,
    private val entryCreationEventsClient: EntryCreationEventsClient? = null,
) : ComputerRepository {
    /**
     * Unknown keys are ignored, so payloads carrying extra fields still parse in cacheProvisional.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Holds the latest merged provisional entry per backend UUID. The map is replaced as a whole
     * inside update, so each observer sees a complete snapshot.
     */
    private val provisionalTasks = MutableStateFlow<Map<String, ComputerThreadEntry>>(emptyMap())
    /**
     * Reducers are created on first use for a UUID and reused afterwards, so blocks, workflow and
     * plan accumulate instead of restarting with each payload.
     */
    private val structuredReducers = mutableMapOf<String, ComputerStructuredAnswerReducer>()

    /**
     * Always fetches the access decision. Billing credits are fetched only when the decision is
     * out of budget with budget type "credit"; otherwise mapComputerAccessGate gets null credits.
     * Any gate other than ALLOWED throws, which callers see as a Result failure or as an exception
     * from their flow.
     */
    internal suspend fun requireComputerAccess() {
        val access = api.asiAccessDecision()
        // A null isOutOfBudget counts as false here, so no credits are fetched.
        val credits = if (access.isOutOfBudget == true && access.budgetType == "credit") {
            api.billingCredits().let {
                BillingCreditsInfo(
                    balanceCents = it.balanceCents,
                    currentPeriodPurchasedCents = it.currentPeriodPurchasedCents,
                    spendingLimitCents = it.spendingLimitCents,
                    globalCapCents = it.globalCapCents,
                )
            }
        } else null
        val gate = mapComputerAccessGate(access, credits)
        if (gate != ComputerAccessGate.ALLOWED) throw ComputerAccessDeniedException(gate)
    }

    override suspend fun loadModelConfig(): Result<ModelConfigResponse> = runCatching {
        api.modelConfig()
    }

    /**
     * Uses the same field mapping as the credits lookup in requireComputerAccess.
     */
    override suspend fun loadBillingCredits(): Result<BillingCreditsInfo> = runCatching {
        api.billingCredits().let {
            BillingCreditsInfo(
                balanceCents = it.balanceCents,
                currentPeriodPurchasedCents = it.currentPeriodPurchasedCents,
                spendingLimitCents = it.spendingLimitCents,
                globalCapCents = it.globalCapCents,
            )
        }
    }

    override suspend fun loadThreads(
        offset: Int,
        limit: Int,
        searchTerm: String?,
        mode: TaskMode,
    ): Result<ComputerThreadPage> = runCatching {
        // The fifth argument carries the mode's apiValue only for COMPUTER, and the sixth is true
        // only for STANDARD; in the other mode each of them is null.
        val request = RemoteListAskThreadsRequest(
            false,
            limit,
            offset,
            searchTerm,
            if (mode == TaskMode.COMPUTER) mode.apiValue else null,
            if (mode == TaskMode.STANDARD) true else null,
        )
        val raw = api.listAskThreads(request = request)
        // The server response is filtered again on the client. COMPUTER keeps threads whose mode
        // matches exactly, while STANDARD keeps every thread not in computer mode, including ones
        // with other modes.
        val remote = when (mode) {
            TaskMode.COMPUTER -> raw.filter { it.mode == mode.apiValue }
            TaskMode.STANDARD -> raw.filter { it.mode != TaskMode.COMPUTER.apiValue }
        }
        // Paging uses the unfiltered count, so filtered-out threads still move paging forward. For
        // example, with limit 20, a response of 20 that leaves 5 after filtering still reports a
        // next page with consumedCount 20.
        ComputerThreadPage(
            threads = remote.map(::mapThread),
            hasNextPage = raw.size == limit,
            consumedCount = raw.size,
        )
    }

    /**
     * Requests the first 10 computer threads and keeps only those with a non-null status summary
     * enum, so the result holds at most 10 threads.
     */
    override suspend fun loadAttentionThreads(): Result<List<ComputerThreadInfo>> = runCatching {
        api.listAskThreads(
            request = RemoteListAskThreadsRequest(
                false,
                10,
                0,
                threadTypeFilter = TaskMode.COMPUTER.apiValue,
            ),
        ).filter { it.mode == TaskMode.COMPUTER.apiValue && it.threadStatusSummaryEnum != null }
            .map(::mapThread)
    }

    /**
     * A blank threadStatus falls back to the plain status field.
     */
    private fun mapThread(thread: RemoteThread) = ComputerThreadInfo(
        uuid = thread.uuid,
        contextUuid = thread.contextUuid,
        readWriteToken = thread.readWriteToken,
        title = thread.title,
        query = thread.query,
        answerPreview = thread.answerPreview,
        status = thread.threadStatus.ifBlank { thread.status },
        statusSummary = thread.threadStatusSummary,
        statusSummaryEnum = thread.threadStatusSummaryEnum,
        displayModelApiName = thread.displayModel,
        lastQueryEpochMillis = thread.lastQueryEpochMillis,
    )

    override suspend fun deleteThread(entryUuid: String, readWriteToken: String): Result<Unit> = runCatching {
        api.deleteThread(RemoteDeleteThreadRequest(entryUuid = entryUuid, readWriteToken = readWriteToken))
    }

    override suspend fun submitUserQuestions(
        contextUuid: String,
        questions: ComputerUserQuestions,
        answers: List<ComputerUserQuestionAnswer>,
        denied: Boolean,
    ): Result<ComputerUserQuestionsSubmission> = runCatching {
        // Both checks throw before any request is sent, and runCatching turns them into a failure.
        // Answers may be empty only when the questions are denied.
        require(questions.responseEndpoint.isNotBlank()) { "Missing user-question response endpoint" }
        require(answers.isNotEmpty() || denied) { "At least one user-question answer is required" }
        val response = api.submitUserQuestions(
            RemoteSubmitUserQuestionsRequest(
                RemoteUserQuestionsResult(
                    endpoint = questions.responseEndpoint,
                    answerSubmissionUuid = questions.answerSubmissionUuid,
                    contextUuid = contextUuid,
                    answers = answers.map { RemoteUserQuestionAnswer(question = it.fieldName, answer = it.answer) },
                    denied = denied,
                ),
            ),
        )
        // A missing status or backend UUID becomes an empty string rather than null.
        ComputerUserQuestionsSubmission(
            status = response.status.orEmpty(),
            backendUuid = response.backendUuid.orEmpty(),
        )
    }

    override suspend fun loadThread(threadId: String): Result<ComputerThreadDetail> = runCatching {
        val response = api.getThread(threadId)
        // The thread-level related queries are wrapped in a JsonArray so the shared parser can
        // turn them into items.
        val relatedItems = JsonArray(response.relatedQueries).toRelatedQueryItems()
        val parsed = response.entries.mapIndexed { index, element -> element.toComputerThreadEntry(index) }
        // Thread-level related queries are attached to the last entry
        val entries = if (relatedItems.isNotEmpty() && parsed.isNotEmpty()) {
            val last = parsed.last()
            // Duplicates are removed after the merge. For example, a last entry with queries [a]
            // and thread-level [a, b] ends up with [a, b]. Items are deduplicated by identityKey,
            // and the entry's own items come first.
            parsed.dropLast(1) + last.copy(
                relatedQueries = (last.relatedQueries + relatedItems.map { it.query }).distinct(),
                relatedQueryItems = (last.relatedQueryItems + relatedItems)
                    .distinctBy { item -> item.identityKey() },
            )
        } else {
            parsed
        }
        ComputerThreadDetail(
            entries = entries,
            hasNextPage = response.hasNextPage,
            nextCursor = response.nextCursor,
        )
    }

    override suspend fun createTask(
        query: String,
        frontendUuid: String,
        relatedQueryUuid: String,
        mode: TaskMode,
    ): Result<ComputerTaskCreated> = runCatching {
        // A missing client fails the call before the access check or any network request.
        val client = computerAskClient
            ?: throw IllegalStateException("Computer ask client unavailable")
        // Only COMPUTER mode is gated, and the gate runs before the ask, so a denied user sends no
        // task.
        if (mode == TaskMode.COMPUTER) requireComputerAccess()
        // getOrThrow turns the client's own failure into this call's failure.
        client.ask(
            ComputerAskRequest(
                query = query,
                frontendUuid = frontendUuid,
                modelApiName = mode.modelPreference,
                relatedQueryUuid = relatedQueryUuid,
                mode = mode.askMode,
            ),
        ).getOrThrow().let {
            ComputerTaskCreated(
                backendUuid = it.backendUuid,
                contextUuid = it.contextUuid,
            )
        }
    }

    override fun createTaskEvents(
        query: String,
        frontendUuid: String,
        relatedQueryUuid: String,
        mode: TaskMode,
    ): Flow<ComputerTaskCreationUpdate> = taskEvents(
        ComputerAskRequest(
            query = query,
            frontendUuid = frontendUuid,
            modelApiName = mode.modelPreference,
            relatedQueryUuid = relatedQueryUuid,
            mode = mode.askMode,
        ),
        mode = mode,
    )

    /**
     * Differs from createTaskEvents only by passing lastBackendUuid and readWriteToken, which ties
     * the request to an existing thread.
     */
    override fun continueTaskEvents(
        query: String,
        frontendUuid: String,
        lastBackendUuid: String,
        readWriteToken: String,
        relatedQueryUuid: String,
        mode: TaskMode,
    ): Flow<ComputerTaskCreationUpdate> = taskEvents(
        ComputerAskRequest(
            query = query,
            frontendUuid = frontendUuid,
            modelApiName = mode.modelPreference,
            relatedQueryUuid = relatedQueryUuid,
            mode = mode.askMode,
            lastBackendUuid = lastBackendUuid,
            readWriteToken = readWriteToken,
        ),
        mode = mode,
    )

    private fun taskEvents(
        request: ComputerAskRequest,
        mode: TaskMode,
    ): Flow<ComputerTaskCreationUpdate> {
        // The error is deferred until collection, so the caller still gets a Flow and sees the
        // failure through it.
        val client = computerAskClient ?: return computerClientUnavailable()
        return taskEvents(mode, client, request)
    }

    /**
     * Repeated equal entries for the same key are not emitted again.
     */
    override fun observeProvisionalTask(threadId: String): Flow<ComputerThreadEntry?> =
        ProvisionalTaskMapFlow(provisionalTasks, threadId).distinctUntilChanged()

    override fun prepareContinuation(backendUuid: String, query: String) {
        // "{}" parses to an empty object, so the entry still goes through toComputerThreadEntry
        // and the reducer. The given query and "PENDING" fill in wherever the parsed query or
        // status is blank.
        cacheProvisional(backendUuid, query, "PENDING", "{}")
    }

    internal fun cacheProvisional(backendUuid: String, query: String, status: String, rawJson: String) {
        // A blank UUID caches nothing, so no entry is ever stored under an empty key.
        if (backendUuid.isBlank()) return
        // Malformed JSON, or JSON that is not an object, yields null, and the minimal entry built
        // below is used instead.
        val root = runCatching { json.parseToJsonElement(rawJson) }.getOrNull() as? JsonObject
        val provisional = root?.let { payload ->
            payload.toComputerThreadEntry(index = 0).let { entry ->
                val reducer = structuredReducers.getOrPut(backendUuid) { ComputerStructuredAnswerReducer() }
                // Workflow and plan taken from the payload win; the reducer's accumulated values
                // fill in only when the payload has none.
                val structuredBlocks = reducer.reduce(payload)
                entry.copy(
                    workflow = entry.workflow ?: reducer.currentWorkflow(),
                    structuredAnswerBlocks = structuredBlocks,
                    plan = entry.plan ?: reducer.currentPlan(),
                )
            }
        }
        provisionalTasks.update { current ->
            val previous = current[backendUuid]
            // The id is always forced to backendUuid. Query and status come from the payload
            // unless they are blank, and then the arguments are used.
            val incoming = (provisional ?: ComputerThreadEntry(
                id = backendUuid,
                query = query,
                answer = "",
                status = status,
                workflow = null,
                structuredAnswerBlocks = emptyList(),
            )).copy(
                id = backendUuid,
                query = provisional?.query?.takeIf { it.isNotBlank() } ?: query,
                status = provisional?.status?.takeIf { it.isNotBlank() } ?: status,
            )
            // On the first call for a UUID, previous is null, and mergeComputerThreadEntry
            // combines nothing with the incoming entry.
            current + (backendUuid to mergeComputerThreadEntry(previous, incoming))
        }
    }

    override fun observeThreadReconnect(threadId: String): Flow<ComputerThreadReconnectUpdate> {
        // Without a reconnect client, the flow completes immediately with no updates.
        val client = threadReconnectClient ?: return emptyFlow()
        return flow {
            // The reducer is looked up at each collection, so reconnect reuses any state
            // cacheProvisional already built for this id.
            val structuredReducer = structuredReducers.getOrPut(threadId) { ComputerStructuredAnswerReducer() }
            client.reconnect(threadId).collect(ThreadReconnectCollector(this, structuredReducer))
        }
    }

    override fun observeRecentUpdates(): Flow<ComputerThreadRecentUpdate> {
        val client = recentUpdatesClient ?: return emptyFlow()
        // Collection is delegated to the observeRecentUpdates overload that takes the client;
        // nothing runs until then.
        return flow { observeRecentUpdates(client) }
    }

    override fun observeEntryCreations(): Flow<ComputerEntryCreationEvent> {
        val client = entryCreationEventsClient ?: return emptyFlow()
        // Works like observeRecentUpdates: the flow is empty without a client, otherwise
        // collection is delegated to the client-taking overload.
        return flow { observeEntryCreations(client) }
    }
}

/**
 * The flow is cold, so each collection repeats the access check for COMPUTER mode before
 * requesting events. A denial is thrown out of the flow and no events are requested. Each event
 * stream is collected by a TaskCreationCollector, which is given the repository, the request and
 * this flow's collector.
 */
internal fun NetworkComputerRepository.taskEvents(
    mode: TaskMode,
    client: ComputerAskClient,
    request: ComputerAskRequest,
): Flow<ComputerTaskCreationUpdate> = flow {
    if (mode == TaskMode.COMPUTER) {
        requireComputerAccess()
    }
    client.events(request).collect(TaskCreationCollector(this@taskEvents, request, this))
}

/**
 * Throws on collection rather than at creation, so callers that only build the flow are
 * unaffected.
 */
internal fun computerClientUnavailable(): Flow<ComputerTaskCreationUpdate> = flow {
    throw IllegalStateException("Computer ask client unavailable")
}
