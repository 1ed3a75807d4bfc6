/*
 * Maps each skill in the computer menu response to a SkillInfo with its id, name and description,
 * and returns any failure as a failed Result.
 */
package app.perplexity.core.data

import app.perplexity.core.network.SkillApi

class NetworkSkillRepository(
    private val api: SkillApi,
) : SkillRepository {
    override suspend fun loadSkills(): Result<List<SkillInfo>> {
        return runCatching {
            api.computerMenu().skills.map { skill ->
                SkillInfo(
                    id = skill.id,
                    name = skill.name,
                    description = skill.description,
                )
            }
        }
    }
}
