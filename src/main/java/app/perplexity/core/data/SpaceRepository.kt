/*
 * Declares suspending space operations that report failure through Result, and converts
 * RemoteSpace network records into SpaceInfo field by field.
 */
package app.perplexity.core.data

import app.perplexity.core.network.RemoteSpace

interface SpaceRepository {
    suspend fun loadSpaces(): Result<List<SpaceInfo>>
    suspend fun createSpace(title: String): Result<SpaceInfo>
    suspend fun loadSpace(slug: String): Result<SpaceInfo>
    /**
     * Takes both a slug and an id, unlike loadSpace, which needs only the slug.
     */
    suspend fun loadSpaceDetail(slug: String, id: String): Result<SpaceDetailInfo>
    suspend fun deleteSpace(id: String): Result<Unit>
}

// Spaces with an access level below 2 are treated as private.
internal fun RemoteSpace.toSpaceInfo(): SpaceInfo =
    SpaceInfo(
        id = uuid,
        title = title,
        description = description,
        emoji = emoji,
        slug = slug,
        isPrivate = access < 2,
        updatedDatetime = updatedDatetime,
        threadCount = threadCount,
        pageCount = pageCount,
        instructions = instructions
    )
