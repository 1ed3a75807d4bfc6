/*
 * Decodes one thread record from JSON with kotlinx.serialization, mapping snake_case keys to
 * Kotlin properties through SerialName. Nested objects such as the first answer, social info and
 * access data stay as raw JsonElement values for later code to read.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decoding fails if uuid, context_uuid, title, first_answer, social_info, thread_access or
 * has_next_page is missing, since they have no defaults. Any other absent key takes its default,
 * so a missing query_count, thread_number or last_query_datetime reads as -1.
 */
@Serializable
data class RemoteThread(
    val uuid: String,
    @SerialName("context_uuid") val contextUuid: String,
    @SerialName("read_write_token") val readWriteToken: String = "",
    val title: String,
    @SerialName("query_str") val query: String = "",
    @SerialName("first_answer") val firstAnswer: JsonElement,
    @SerialName("social_info") val socialInfo: JsonElement,
    val mode: String = "",
    @SerialName("thread_access") val threadAccess: JsonElement,
    val collection: JsonElement? = null,
    val sources: List<JsonElement> = emptyList(),
    @SerialName("bookmark_state") val bookmarkState: String = "",
    @SerialName("parent_info") val parentInfo: JsonElement? = null,
    @SerialName("query_count") val queryCount: Int = -1,
    @SerialName("last_query_datetime")
    @Serializable(with = FlexibleEpochMillisSerializer::class)
    val lastQueryEpochMillis: Long = -1,
    @SerialName("featured_images") val featuredImages: List<JsonElement> = emptyList(),
    @SerialName("first_media_items") val firstMediaItems: List<JsonElement> = emptyList(),
    @SerialName("answer_preview") val answerPreview: String = "",
    val status: String = "",
    @SerialName("thread_status") val threadStatus: String = "",
    @SerialName("thread_status_summary") val threadStatusSummary: String = "",
    @SerialName("thread_status_summary_enum") val threadStatusSummaryEnum: String? = null,
    @SerialName("display_model") val displayModel: String = "",
    @SerialName("has_next_page") val hasNextPage: Boolean,
    @SerialName("thread_number") val threadNumber: Int = -1
)
