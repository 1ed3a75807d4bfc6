/*
 * Holds one connector record decoded from snake_case JSON via kotlinx.serialization.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id, display_name and type must be present; other missing keys take the defaults below.
 */
@Serializable
data class RemoteConnector(
    val id: String,
    @SerialName("display_name")
    val displayName: String,
    val description: String = "",
    val type: String,
    @SerialName("icon_url")
    val iconUrl: String? = null,
    @SerialName("is_popular")
    val isPopular: Boolean = false,
    @SerialName("user_connections")
    val userConnections: List<JsonObject> = emptyList(),
)
