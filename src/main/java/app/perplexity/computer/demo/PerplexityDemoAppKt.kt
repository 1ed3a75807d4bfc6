@file:JvmName("PerplexityDemoAppKt")

package app.perplexity.computer.demo

import app.perplexity.core.auth.AuthSession
import app.perplexity.core.network.AuthHeadersProvider

/**
 * Supplies the Authorization header from the session when one is available.
 */
fun authorizationHeadersProvider(authSession: AuthSession): AuthHeadersProvider =
    AuthHeadersProvider {
        // Built on every call. With no session header the map is empty and the request carries no
        // Authorization.
        buildMap {
            authSession.authorizationHeader()?.let { put("Authorization", it) }
        }
    }
