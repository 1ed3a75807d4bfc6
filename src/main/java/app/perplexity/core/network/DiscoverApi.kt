/*
 * Retrofit description of two discover endpoints, each returning a raw JSON object for the caller
 * to read.
 */
package app.perplexity.core.network

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Query

interface DiscoverApi {
    @GET("rest/discover/feed")
    suspend fun feed(
        @Query("topic") topics: List<String> = emptyList(),
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 20,
        @Query("version") version: String = "2.17",
        @Query("next_token") nextToken: String? = null,
    ): JsonObject

    @GET("rest/discover/topics")
    suspend fun topics(
        @Query("version") version: String = "2.17",
    ): JsonObject
}
