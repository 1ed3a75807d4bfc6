/*
 * Fetches one page of assets from AssetApi and maps the JSON into a LibraryArtifactPage, with any
 * thrown error captured in the Result.
 */
package app.perplexity.core.data

import app.perplexity.core.network.AssetApi

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

class NetworkArtifactRepository(
    private val api: AssetApi,
) : ArtifactRepository {
    /**
     * Pass the previous page's nextToken to continue; null asks without a token.
     */
    override suspend fun loadArtifacts(nextToken: String?): Result<LibraryArtifactPage> = runCatching {
        val response = api.assets(nextToken = nextToken)
        LibraryArtifactPage(
            artifacts = (response["assets"] as? JsonArray).orEmpty().mapNotNull { item ->
                val asset = item as? JsonObject ?: return@mapNotNull null
                val id = asset.string("asset_id")
                if (id.isBlank()) null else LibraryArtifact(
                    id = id,
                    location = asset.string("location"),
                    type = asset.string("asset_type"),
                    createdAtEpochSeconds = (asset["created_at"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
                    entryUuid = asset.string("entry_uuid"),
                    previewImageUrl = asset.string("preview_image_url"),
                    caption = asset.string("caption"),
                    source = asset.string("source"),
                )
            },
            nextToken = response.string("next_token").ifBlank { null },
        )
    }
}
