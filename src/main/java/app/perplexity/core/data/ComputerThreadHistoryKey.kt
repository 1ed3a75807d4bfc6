/*
 * Key for one history listing, made only through the factory: a task mode plus an optional search
 * term.
 */
package app.perplexity.core.data

data class ComputerThreadHistoryKey private constructor(
    val mode: TaskMode,
    val searchTerm: String?
) {
    companion object {
        /**
         * Trimming and turning blank into null make " a " and "a" the same key, and make "" the
         * same as no search.
         */
        fun of(mode: TaskMode, searchTerm: String? = null): ComputerThreadHistoryKey =
            ComputerThreadHistoryKey(mode, searchTerm?.trim()?.takeIf { it.isNotEmpty() })
    }
}
