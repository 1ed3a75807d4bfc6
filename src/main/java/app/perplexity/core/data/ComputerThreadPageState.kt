/*
 * Immutable snapshot of one listing: the threads loaded so far, the offset for the next fetch, the
 * phase and error, request tracking through generation and activeRequestId, and which operation
 * failed at which offset.
 */
package app.perplexity.core.data

data class ComputerThreadPageState(
    val threads: List<ComputerThreadInfo> = emptyList(),
    val nextOffset: Int = 0,
    val phase: ComputerThreadPagePhase = ComputerThreadPagePhase.NOT_LOADED,
    val error: String? = null,
    val generation: Long = 0L,
    val activeRequestId: Long? = null,
    val failedOperation: ComputerThreadLoadOperation? = null,
    val failedOffset: Int? = null
)
