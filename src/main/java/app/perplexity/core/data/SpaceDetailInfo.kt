/*
 * Bundles a space with its threads, pages, skills and connectors from one detail load.
 */
package app.perplexity.core.data

data class SpaceDetailInfo(
    val space: SpaceInfo,
    val threads: List<SpaceThreadInfo>,
    val pages: List<SpacePageInfo>,
    val skills: List<SpaceSkillInfo>,
    val connectors: List<SpaceConnectorInfo>
)
