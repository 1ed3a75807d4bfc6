/*
 * Describes one connector of a space and whether it is connected.
 */
package app.perplexity.core.data

data class SpaceConnectorInfo(
    val id: String,
    val name: String,
    val description: String,
    val connected: Boolean
)
