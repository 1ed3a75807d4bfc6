/*
 * Defines a kotlinx.serialization payload whose properties are written under the snake_case keys
 * given in @SerialName. Callers must supply frontendUuid, androidDeviceId, timezone and language,
 * and defaults fill the rest. The init block checks field pairings, so a bad combination throws
 * IllegalArgumentException at construction, before any encoding.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * clientSearchResultsCacheKey defaults to frontendUuid, because a Kotlin default may read an
 * earlier parameter.
 */
@Serializable
data class SearchAskParams(
    @SerialName("frontend_uuid") val frontendUuid: String,
    @SerialName("android_device_id") val androidDeviceId: String,
    @SerialName("user_nextauth_id") val userNextAuthId: String? = null,
    @SerialName("last_backend_uuid") val lastBackendUuid: String? = null,
    @SerialName("read_write_token") val readWriteToken: String? = null,
    val source: String = "android",
    val version: String = "2.17",
    val mode: String = "copilot",
    @SerialName("is_related_query") val isRelatedQuery: Boolean = false,
    @SerialName("related_query_uuid") val relatedQueryUuid: String? = null,
    @SerialName("is_voice_to_voice") val isVoiceToVoice: Boolean = false,
    val timezone: String,
    val language: String,
    @SerialName("query_source") val querySource: String = "default_search",
    @SerialName("risky_query_source") val riskyQuerySource: String? = null,
    @SerialName("is_incognito") val isIncognito: Boolean = false,
    @SerialName("client_search_results_cache_key") val clientSearchResultsCacheKey: String = frontendUuid,
    @SerialName("use_schematized_api") val useSchematizedApi: Boolean = true,
    @SerialName("send_back_text_in_streaming_api") val sendBackTextInStreamingApi: Boolean = false,
    @SerialName("supported_block_use_cases") val supportedBlockUseCases: List<String> = PerplexityApi.SUPPORTED_BLOCK_USE_CASES.toList(),
    val sources: List<String> = listOf("web"),
    @SerialName("model_preference") val modelPreference: String = "",
) {
    init {
        // Both fields must be set or both null. Passing only lastBackendUuid gives false == true,
        // so require throws.
        require((lastBackendUuid == null) == (readWriteToken == null)) {
            "Follow-up requests require both last_backend_uuid and read_write_token"
        }
        // A blank relatedQueryUuid counts as absent, so isRelatedQuery = true with "  " fails, as
        // does false with a real uuid.
        require(isRelatedQuery == !relatedQueryUuid.isNullOrBlank()) {
            "Related query requests require related_query_uuid and must opt in explicitly"
        }
    }
}
