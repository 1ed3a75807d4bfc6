package app.perplexity.core.data

/**
 * Same fields as SpaceSkillInfo, but a separate type, so the two are not interchangeable.
 */
data class SkillInfo(
    val id: String,
    val name: String,
    val description: String
)
