/*
 * Two shapes of reconnect update: a partial diff, or a final complete entry.
 */
package app.perplexity.core.data

sealed interface ComputerThreadReconnectUpdate {
    /**
     * Plan defaults to null, so callers may omit it.
     */
    data class Diff(
        val workflow: ComputerWorkflow?,
        val structuredAnswerBlocks: List<ComputerStructuredAnswerBlock>,
        val plan: ComputerPlan? = null,
    ) : ComputerThreadReconnectUpdate

    data class Final(val entry: ComputerThreadEntry) : ComputerThreadReconnectUpdate
}
