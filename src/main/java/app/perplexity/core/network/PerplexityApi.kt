/*
 * Declares the Retrofit endpoints for fetching, listing and deleting threads, billing credits and
 * access decisions, model configuration, submitting user answers, source search and navigation
 * suggestions. Each call is a suspend function. Most paths are relative and resolve against the
 * Retrofit base URL. One path has a leading slash and resolves from the host root, and one is an
 * absolute URL on another host. Default arguments let callers omit the client identification query
 * parameters.
 */
package app.perplexity.core.network

import app.perplexity.core.model.ModelConfigResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PerplexityApi {
    /**
     * The path value is URL-encoded by Retrofit. The array query is repeated once per element,
     * e.g. `supported_block_use_cases=answer_modes&supported_block_use_cases=finance_widgets`.
     */
    @GET("rest/thread/{backend_uuid_or_slug}")
    suspend fun getThread(
        @Path("backend_uuid_or_slug") id: String,
        @Query("with_parent_info") withParentInfo: Boolean = true,
        @Query("with_schematized_response") withSchematizedResponse: Boolean = true,
        @Query("supported_block_use_cases") supportedBlockUseCases: Array<String> = SUPPORTED_BLOCK_USE_CASES,
        @Query("source") source: String = "android",
        @Query("version") version: String = "2.17",
    ): RemoteGetThreadResponse

    @POST("rest/thread/list_ask_threads?include_entity_relations=true")
    suspend fun listAskThreads(
        @Query("source") source: String = "android",
        @Query("version") version: String = "2.17",
        @Body request: RemoteListAskThreadsRequest,
    ): List<RemoteThread>

    @POST("rest/thread/list_computer_tasks")
    suspend fun listComputerTasks(@Body request: RemoteListComputerTasksRequest): List<RemoteThread>

    @HTTP(method = "DELETE", path = "rest/thread/delete_thread_by_entry_uuid", hasBody = true)
    suspend fun deleteThread(@Body request: RemoteDeleteThreadRequest)

    @GET("rest/billing/credits")
    suspend fun billingCredits(): RemoteBillingCreditsResponse

    @GET("rest/models/config/v2")
    suspend fun modelConfig(): ModelConfigResponse

    @GET("rest/billing/asi-access-decision")
    suspend fun asiAccessDecision(): RemoteAsiAccessDecisionResponse

    /**
     * The leading slash makes Retrofit resolve from the host root, so any path segment in the base
     * URL is dropped.
     */
    @POST("/rest/entry/handle-user-answers")
    suspend fun submitUserQuestions(@Body request: RemoteSubmitUserQuestionsRequest): RemoteSubmitUserQuestionsResponse

    @POST("rest/sources/search")
    suspend fun sources(@Body request: RemoteSourcesRequest): RemoteSourcesResponse

    /**
     * An absolute URL replaces the base URL entirely, so this call goes to a different host.
     */
    @POST("https://suggest.perplexity.ai/search/v3/navigate")
    suspend fun navigate(@Body request: RemoteNavigateRequest): RemoteNavigateResponse

    companion object {
        /**
         * This array is the default for every `getThread` call and is mutable and shared. Changing
         * an element therefore changes all later default requests.
         */
        val SUPPORTED_BLOCK_USE_CASES: Array<String> = arrayOf(
            "answer_modes",
            "finance_widgets",
            "inline_assets",
            "inline_entity_cards",
            "inline_images",
            "knowledge_cards",
            "media_items",
            "place_widgets",
            "placeholder_cards",
            "search_result_widgets",
            "shopping_widgets",
            "sports_widgets",
            "prediction_market_widgets",
            "maps_preview",
            "workflow_steps",
            "in_context_suggestions",
            "pending_followups",
            "diff_blocks",
        )
    }
}
