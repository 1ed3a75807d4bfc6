/*
 * Describes one skill attached to a space in SpaceDetailInfo.
 */
package app.perplexity.core.data

data class SpaceSkillInfo(
    val id: String,
    val name: String,
    val description: String
)
