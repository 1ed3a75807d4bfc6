/*
 * Load lifecycle of one listing, from unloaded through refresh and append to exhausted or failed.
 */
package app.perplexity.core.data

enum class ComputerThreadPagePhase {
    NOT_LOADED,
    REFRESHING,
    READY,
    APPENDING,
    EXHAUSTED,
    FAILED
}
