/*
 * Serializable skill record: id and name are required, while description and scope default to
 * empty.
 */
package app.perplexity.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteSkill(
    val id: String,
    val name: String,
    val description: String = "",
    val scope: String = "",
)
