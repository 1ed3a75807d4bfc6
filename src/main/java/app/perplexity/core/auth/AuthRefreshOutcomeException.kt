/*
 * Carries an unsuccessful refresh outcome into a failed Result, naming it.
 */
package app.perplexity.core.auth

internal class AuthRefreshOutcomeException(
    outcome: AuthRefreshOutcome,
) : IllegalStateException("Authentication refresh did not complete: $outcome")
