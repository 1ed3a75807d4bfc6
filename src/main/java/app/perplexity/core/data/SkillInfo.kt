package app.perplexity.core.data

/**
 * Same base fields as SpaceSkillInfo, but a separate type, so the two are not interchangeable.
 */
data class SkillInfo(
    val id: String,
    val name: String,
    val description: String,
    val active: Boolean = false,
    val zh: Boolean = false,
)
