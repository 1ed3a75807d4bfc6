/*
 * Suspending source of SkillInfo lists, with failures wrapped in a Result.
 */
package app.perplexity.core.data

interface SkillRepository {
    suspend fun loadSkills(): Result<List<SkillInfo>>
}
