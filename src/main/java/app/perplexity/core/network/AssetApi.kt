/*
 * Retrofit endpoint for a paged asset listing, returned as raw JSON for the caller to parse.
 */
package app.perplexity.core.network

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Query

interface AssetApi {
    @GET("rest/assets/")
    suspend fun assets(
        @Query("limit") limit: Int = 20,
        @Query("asset_type") assetTypes: String = COMPUTER_FILE_ASSET_TYPES,
        @Query("collapse_versions") collapseVersions: Boolean = true,
        @Query("next_token") nextToken: String? = null,
    ): JsonObject

    companion object {
        /**
         * Comma-separated type filter sent as one asset_type query value; by default, listings are
         * limited to these types.
         */
        const val COMPUTER_FILE_ASSET_TYPES =
            "APP,AUDIO_FILE,CHART,CODE_ASSET,CODE_FILE,DOC_FILE,DOCX_FILE,DOCUMENT_REVIEW,EXTERNAL_URL,FLASHCARDS,GENERATED_IMAGE,GENERATED_VIDEO,PDF_FILE,QUIZ,RESEARCH_REPORT,SCREENSHOT,SLIDES,XLSX_FILE"
    }
}
