/*
 * Lists refresh results; refresh() treats only Refreshed as success.
 */
package app.perplexity.core.auth

enum class AuthRefreshOutcome {
    Refreshed,
    Fresh,
    Unauthenticated,
    Unauthorized,
    UnauthorizedCleared,
    TransientFailure,
    PermanentFailure,
    Superseded,
}
