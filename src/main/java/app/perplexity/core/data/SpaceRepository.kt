package app.perplexity.core.data

/**
 * Lookups take a slug, but deleteSpace takes the space id.
 */
interface SpaceRepository {
    suspend fun loadSpaces(): Result<List<SpaceInfo>>
    suspend fun createSpace(title: String): Result<SpaceInfo>
    suspend fun loadSpace(slug: String): Result<SpaceInfo>
    suspend fun loadSpaceDetail(slug: String, id: String): Result<SpaceDetailInfo>
    suspend fun deleteSpace(id: String): Result<Unit>
}
