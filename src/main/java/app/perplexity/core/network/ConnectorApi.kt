/*
 * Retrofit endpoints to list connector sources and to request a connection for one source.
 */
package app.perplexity.core.network

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ConnectorApi {
    @GET("rest/sources")
    suspend fun listConnectors(
        @Query("no_limit") noLimit: Boolean = true,
        @Query("include_pipedream") includePipedream: Boolean = true,
    ): RemoteConnectorsResponse

    /**
     * The source id fills the path segment; referrer and auto_close default to computer and true.
     */
    @GET("rest/connectors/{sourceId}/connect")
    suspend fun connect(
        @Path("sourceId") sourceId: String,
        @Query("referrer") referrer: String = "computer",
        @Query("auto_close") autoClose: Boolean = true,
    ): RemoteConnectorConnectResponse
}
