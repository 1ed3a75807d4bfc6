package app.perplexity.core.auth

import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Retries a rejected request at most once with a current bearer token.
 *
 * The failed request's header identifies the rejected token; if the session already
 * holds a different one, that token is retried without refreshing. Otherwise the
 * session is refreshed while this authenticator's lock is held.
 */
internal class SessionAuthenticator(
    private val coordinator: AuthCoordinator,
    private val session: AuthSession,
) : Authenticator {
    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? {
        // Two allows the original request plus one retry. A first 401 with no prior response
        // counts as 1.
        if (response.attemptCount() >= MAX_ATTEMPTS) return null
        val failedAuthorization = response.request.header("Authorization") ?: return null
        val authorizationBeforeRefresh = session.authorizationHeader() ?: return null
        // Another caller already replaced the rejected token, so that token is retried without a
        // second refresh.
        if (authorizationBeforeRefresh != failedAuthorization) {
            return response.request.newBuilder()
                .header("Authorization", authorizationBeforeRefresh)
                .build()
        }
        // This blocks the network thread. The lock makes concurrent rejections refresh once.
        val refresh = runBlocking { coordinator.refresh() }
        if (refresh.isFailure) return null
        // A refresh that leaves the rejected header in place gives up instead of resending it.
        val refreshed = session.authorizationHeader()?.takeUnless { it == failedAuthorization }
            ?: return null
        return response.request.newBuilder()
            .header("Authorization", refreshed)
            .build()
    }

    private fun Response.attemptCount(): Int {
        var attempts = 1
        var prior = priorResponse
        while (prior != null) {
            attempts += 1
            prior = prior.priorResponse
        }
        return attempts
    }

    private companion object {
        const val MAX_ATTEMPTS = 2
    }
}
