/*
 * Phases of the Computer thread list's loading and paging shown to the UI.
 */
package app.perplexity.feature.computer

enum class PaginationState {
    IDLE, LOADING, PAGINATING, REFRESHING, ERROR,
    PAGINATING_EXHAUST,
}
