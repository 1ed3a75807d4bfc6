/*
 * One fetched batch of threads and whether more follow; consumedCount defaults to the batch size.
 */
package app.perplexity.core.data

data class ComputerThreadPage(
    val threads: List<ComputerThreadInfo>,
    val hasNextPage: Boolean,
    val consumedCount: Int = threads.size
)
