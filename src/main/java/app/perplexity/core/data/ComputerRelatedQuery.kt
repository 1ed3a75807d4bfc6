/*
 * One related query; identityKey uses the query text when uuid is blank.
 */
package app.perplexity.core.data

data class ComputerRelatedQuery(
    val query: String,
    val displayText: String = "",
    val uuid: String = "",
)
