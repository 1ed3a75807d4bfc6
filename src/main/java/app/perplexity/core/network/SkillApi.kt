/*
 * Fetches the computer menu of skills, asking for up to 100 by default.
 */
package app.perplexity.core.network

import retrofit2.http.GET
import retrofit2.http.Query

interface SkillApi {
    @GET("rest/computer/menu")
    suspend fun computerMenu(@Query("limit") limit: Int = 100): RemoteSkillsResponse

}
