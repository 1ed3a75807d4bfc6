/*
 * Holds keyed history entries, each pairing an Int with thread info, plus a uuid and an optional
 * authGeneration.
 */
package app.perplexity.core.data

internal data class RemovedComputerThread internal constructor(
    internal val entries: Map<ComputerThreadHistoryKey, Pair<Int, ComputerThreadInfo>>,
    internal val uuid: String,
    internal val authGeneration: Long?
)
