/*
 * A feedback query whose label defaults to the query itself.
 */
package app.perplexity.feature.computer

data class ComputerFeedbackChoice(
    val query: String,
    val label: String = query,
    val relatedQueryUuid: String = "",
)
