/*
 * Declares the Retrofit endpoints for spaces, which the server calls collections: listing,
 * fetching, creating and deleting them, plus listing their pages, threads, connectors and skills.
 * Every call is a suspend function, so callers must run it inside a coroutine. Retrofit builds
 * each request from the annotations and turns the response body into the declared return type.
 * Most collection calls add the same version and source query values unless the caller passes
 * others. Paged calls take offset and limit, and callers must advance the offset themselves.
 */
package app.perplexity.core.network

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SpaceApi {
    @GET("rest/collections/list_user_collections")
    suspend fun listSpaces(
        @Query("limit") limit: Int = 100,
        @Query("offset") offset: Int = 0,
        @Query("version") version: String = "2.17",
        @Query("source") source: String = "android"
    ): List<RemoteSpace>

    @GET("rest/collections/get_collection")
    suspend fun getSpace(
        @Query("collection_slug") slug: String,
        @Query("with_threads") withThreads: Boolean = true,
        @Query("version") version: String = "2.17",
        @Query("source") source: String = "android"
    ): RemoteSpace

    @GET("rest/collections/list_collection_articles")
    suspend fun listSpacePages(
        @Query("collection_slug") slug: String,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 50,
        @Query("version") version: String = "2.17",
        @Query("source") source: String = "android"
    ): List<RemoteSpacePage>

    /**
     * A null searchTerm leaves search_term out of the URL.
     */
    @GET("rest/collections/list_collection_threads")
    suspend fun listSpaceThreads(
        @Query("collection_slug") slug: String,
        @Query("search_term") searchTerm: String? = null,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 50,
        @Query("version") version: String = "2.17",
        @Query("source") source: String = "android"
    ): List<RemoteSpaceThread>

    /**
     * Unlike the collection calls, this one sends no version or source values.
     */
    @GET("rest/sources")
    suspend fun listSpaceConnectors(
        @Query("no_limit") noLimit: Boolean = true,
        @Query("include_pipedream") includePipedream: Boolean = true
    ): RemoteConnectorsResponse

    /**
     * spaceId is sent as scope_id, and the scope defaults to "collection".
     */
    @GET("rest/skills")
    suspend fun listSpaceSkills(
        @Query("scope") scope: String = "collection",
        @Query("scope_id") spaceId: String
    ): RemoteSkillsResponse

    /**
     * The configured converter serializes the request object into the body.
     */
    @POST("rest/collections/create_collection")
    suspend fun createSpace(@Body request: RemoteCreateSpaceRequest): RemoteSpace

    /**
     * The id fills the {collection_uuid} path segment. Because the call returns Unit, success
     * shows only as the call returning without throwing.
     */
    @DELETE("rest/collections/delete_collection/{collection_uuid}")
    suspend fun deleteSpace(@Path("collection_uuid") id: String)
}
