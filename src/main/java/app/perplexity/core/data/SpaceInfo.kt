/*
 * Space model that toSpaceInfo builds from RemoteSpace, holding privacy as a Boolean rather than
 * an access level.
 */
package app.perplexity.core.data

data class SpaceInfo(
    val id: String,
    val title: String,
    val description: String,
    val emoji: String,
    val slug: String,
    val isPrivate: Boolean,
    val updatedDatetime: String,
    val threadCount: Int,
    val pageCount: Int,
    val instructions: String
)
