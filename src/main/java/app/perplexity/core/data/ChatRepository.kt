package app.perplexity.core.data

import kotlinx.coroutines.flow.Flow

/**
 * Chat operations against Perplexity.
 */
interface ChatRepository {
    /**
     * Streams updates for a single user question, optionally continuing [previous].
     */
    fun ask(
        query: String,
        frontendUuid: String,
        androidDeviceId: String,
        timezone: String,
        language: String,
        previous: ChatThreadCapability? = null,
        modelPreference: String = "",
    ): Flow<ChatStreamUpdate>

    /** Returns the selectable models; by default only the default model. */
    suspend fun loadModels(): Result<List<ChatModel>> = Result.success(listOf(ChatModel("", "Best")))
}
