/*
 * Page states for each listing by key, plus the auth generation they belong to.
 */
package app.perplexity.core.data

data class ComputerThreadHistoryState(
    val pages: Map<ComputerThreadHistoryKey, ComputerThreadPageState> = emptyMap(),
    val authGeneration: Long? = null
) {
    /**
     * An unknown key gets an empty NOT_LOADED state, never null.
     */
    fun page(key: ComputerThreadHistoryKey): ComputerThreadPageState =
        pages[key] ?: ComputerThreadPageState()
}
