/*
 * Identifies one page listed in a space's SpaceDetailInfo.
 */
package app.perplexity.core.data

data class SpacePageInfo(
    val id: String,
    val slug: String,
    val title: String,
    val description: String
)
