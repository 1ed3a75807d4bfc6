/*
 * Immutable record pairing an entry UUID with its context UUID and a Long timestamp.
 */
package app.perplexity.core.data

data class ComputerEntryCreationEvent(
    val contextUuid: String,
    val entryUuid: String,
    val timestampUs: Long,
)
