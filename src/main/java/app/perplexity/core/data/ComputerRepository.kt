package app.perplexity.core.data

import app.perplexity.core.model.ModelConfigResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface ComputerRepository {
    suspend fun createTask(
        query: String,
        frontendUuid: String,
        relatedQueryUuid: String = "",
        mode: TaskMode = TaskMode.COMPUTER,
    ): Result<ComputerTaskCreated>

    fun createTaskEvents(
        query: String,
        frontendUuid: String,
        relatedQueryUuid: String = "",
        mode: TaskMode = TaskMode.COMPUTER,
    ): Flow<ComputerTaskCreationUpdate>

    /**
     * The default flow throws UnsupportedOperationException only when collected, so calling this
     * does not fail by itself.
     */
    fun continueTaskEvents(
        query: String,
        frontendUuid: String,
        lastBackendUuid: String,
        readWriteToken: String,
        relatedQueryUuid: String = "",
        mode: TaskMode = TaskMode.COMPUTER,
    ): Flow<ComputerTaskCreationUpdate> = flow {
        throw UnsupportedOperationException("Computer continuation unavailable")
    }

    fun observeEntryCreations(): Flow<ComputerEntryCreationEvent>

    fun observeProvisionalTask(threadId: String): Flow<ComputerThreadEntry?>

    fun observeThreadReconnect(
        threadId: String,
    ): Flow<ComputerThreadReconnectUpdate>

    /**
     * Unlike continuation, the default reports unavailability as a failed Result instead of
     * throwing.
     */
    suspend fun submitUserQuestions(
        contextUuid: String,
        questions: ComputerUserQuestions,
        answers: List<ComputerUserQuestionAnswer>,
        denied: Boolean = false,
    ): Result<ComputerUserQuestionsSubmission> =
        Result.failure(UnsupportedOperationException("User-question submission unavailable"))

    /**
     * No-op by default; implementations without continuation support need not override it.
     */
    fun prepareContinuation(backendUuid: String, query: String) = Unit

    suspend fun loadModelConfig(): Result<ModelConfigResponse>

    suspend fun loadBillingCredits(): Result<BillingCreditsInfo>

    /**
     * The default reports success with no threads, so callers cannot tell "unsupported" from
     * "empty".
     */
    suspend fun loadAttentionThreads(): Result<List<ComputerThreadInfo>> =
        Result.success(emptyList())

    /**
     * Offset-based paging; limit defaults to 10 per page.
     */
    suspend fun loadThreads(
        offset: Int,
        limit: Int = 10,
        searchTerm: String? = null,
        mode: TaskMode = TaskMode.COMPUTER,
    ): Result<ComputerThreadPage>

    suspend fun loadThread(threadId: String): Result<ComputerThreadDetail>

    suspend fun deleteThread(entryUuid: String, readWriteToken: String): Result<Unit>

    fun observeRecentUpdates(): Flow<ComputerThreadRecentUpdate>
}
