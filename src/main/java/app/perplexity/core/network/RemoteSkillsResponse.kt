/*
 * Wraps a list of skills; a missing skills field decodes as an empty list.
 */
package app.perplexity.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteSkillsResponse(val skills: List<RemoteSkill> = emptyList())
