/*
 * Implements SpaceRepository over a SpaceApi, wrapping each operation in runCatching so a thrown
 * API or mapping error becomes a failed Result instead of propagating. Load, create and delete
 * make one API call each and map the response with toSpaceInfo. The detail load fetches the space
 * first, then threads, pages, skills and connectors, and combines them into one SpaceDetailInfo.
 */
package app.perplexity.core.data

import app.perplexity.core.network.RemoteCreateSpaceRequest
import app.perplexity.core.network.RemoteSpace
import app.perplexity.core.network.SpaceApi

class NetworkSpaceRepository(private val api: SpaceApi) : SpaceRepository {
    override suspend fun loadSpaces(): Result<List<SpaceInfo>> = runCatching {
        api.listSpaces().map(RemoteSpace::toSpaceInfo)
    }

    override suspend fun createSpace(title: String): Result<SpaceInfo> = runCatching {
        // Only the title comes from the caller; every other field is a fixed value, so each new
        // space starts with an empty description and empty instructions.
        val request = RemoteCreateSpaceRequest(
            title = title,
            description = "",
            emoji = "128193",
            instructions = "",
            access = 1
        )
        api.createSpace(request).toSpaceInfo()
    }

    override suspend fun loadSpace(slug: String): Result<SpaceInfo> = runCatching {
        api.getSpace(slug).toSpaceInfo()
    }

    override suspend fun loadSpaceDetail(
        slug: String,
        id: String
    ): Result<SpaceDetailInfo> = runCatching {
        // Only this call can fail the whole detail load. Each of the four calls after it falls
        // back to a default when it throws.
        val space = api.getSpace(slug)
        // If listing threads fails, the threads embedded in the space response are used, or an
        // empty list when that field is null.
        val threads = runCatching { api.listSpaceThreads(slug) }
            .getOrDefault(space.threads.orEmpty())
        val pages = runCatching { api.listSpacePages(slug) }.getOrDefault(emptyList())
        // Skills are looked up by the id argument, not the slug, so the caller must pass both for
        // the same space.
        val skills = runCatching { api.listSpaceSkills(spaceId = id).skills }.getOrDefault(emptyList())
        // Connectors are not scoped to this space. A connector counts as connected when it has at
        // least one user connection.
        val connectors = runCatching { api.listSpaceConnectors().sources }.getOrDefault(emptyList())

        // A thread with a blank title shows its query instead, so title "" with query "x" gives
        // "x". A blank page description falls back to the summary, or "" if the summary is null.
        SpaceDetailInfo(
            space = space.toSpaceInfo(),
            threads = threads.map { thread ->
                SpaceThreadInfo(
                    id = thread.uuid,
                    contextId = thread.contextUuid,
                    readWriteToken = thread.readWriteToken,
                    title = thread.title.ifBlank { thread.query },
                    preview = thread.answerPreview,
                    status = thread.status
                )
            },
            pages = pages.map { page ->
                SpacePageInfo(
                    id = page.uuid,
                    slug = page.slug,
                    title = page.title,
                    description = page.description.ifBlank { page.summary.orEmpty() }
                )
            },
            skills = skills.map { skill ->
                SpaceSkillInfo(
                    id = skill.id,
                    name = skill.name,
                    description = skill.description
                )
            },
            connectors = connectors.map { connector ->
                SpaceConnectorInfo(
                    id = connector.id,
                    name = connector.displayName,
                    description = connector.description,
                    connected = connector.userConnections.isNotEmpty()
                )
            }
        )
    }

    /**
     * Deletion takes an id rather than the slug used by the load calls.
     */
    override suspend fun deleteSpace(id: String): Result<Unit> = runCatching {
        api.deleteSpace(id)
    }
}
