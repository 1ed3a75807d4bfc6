/*
 * Defines hooks for authentication and logout; None ignores both and is AuthCoordinator's default.
 */
package app.perplexity.core.auth

/**
 * Receives authentication lifecycle transitions.
 */
interface AuthRefreshLifecycle {
    fun onAuthenticated()
    fun onLoggedOut()

    data object None : AuthRefreshLifecycle {
        override fun onAuthenticated() = Unit
        override fun onLoggedOut() = Unit
    }
}
