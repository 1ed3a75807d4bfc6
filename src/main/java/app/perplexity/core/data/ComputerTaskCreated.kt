/*
 * Holds two UUID strings, backendUuid and contextUuid, as an immutable value.
 */
package app.perplexity.core.data

data class ComputerTaskCreated(
    val backendUuid: String,
    val contextUuid: String,
)
