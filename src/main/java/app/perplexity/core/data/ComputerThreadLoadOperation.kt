/*
 * Kinds of page load; the one that failed is kept in the page state.
 */
package app.perplexity.core.data

enum class ComputerThreadLoadOperation {
    REFRESH,
    APPEND,
    MERGE_PAGE_ZERO
}
