package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * thread 查询的响应。
 *
 * - [entries]:条目列表,保持为原始 JSON 元素。
 * - [hasNextPage] / [nextCursor]:分页信息;[nextCursor] 可缺省,缺省为 null。
 * - [relatedQueries]:`related_queries` 字段,保持为原始 JSON 元素;可缺省,缺省为空列表。
 */
@Serializable
data class RemoteGetThreadResponse(
    val entries: List<JsonElement>,
    @SerialName("has_next_page") val hasNextPage: Boolean,
    @SerialName("next_cursor") val nextCursor: String? = null,
    @SerialName("related_queries") val relatedQueries: List<JsonElement> = emptyList(),
)
