/*
 * Application class that owns the app-wide dependency container and decides whether background
 * auth refresh runs. The container is built lazily on first access, from a
 * SecurePersistentAuthSession and the refresh lifecycle. onCreate builds it at startup, and
 * activities read it later.
 */
package app.perplexity.computer.demo

import android.app.Application
import app.perplexity.core.auth.AuthRefreshLifecycle
import app.perplexity.core.auth.AuthSession
import app.perplexity.core.auth.SecurePersistentAuthSession
import app.perplexity.core.network.AuthHeadersProvider

open class PerplexityDemoApp : Application() {
    /**
     * Lazy, so the open flag is read after construction, when a subclass override is already
     * initialized; a false flag gives AuthRefreshLifecycle.None.
     */
    private val authRefreshLifecycle: AuthRefreshLifecycle by lazy {
        if (backgroundAuthRefreshEnabled) {
            WorkManagerAuthRefreshLifecycle(this)
        } else {
            AuthRefreshLifecycle.None
        }
    }

    /**
     * Subclasses can set this to false to skip both the WorkManager lifecycle and the
     * onAuthenticated call at startup.
     */
    protected open val backgroundAuthRefreshEnabled: Boolean = true

    /**
     * SYNCHRONIZED lazy: when several threads access it first at once, only one container is
     * built.
     */
    open val container: AppContainer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DefaultAppContainer(
            application = this,
            mutableAuthSession = SecurePersistentAuthSession(this),
            authRefreshLifecycle = authRefreshLifecycle,
        )
    }

    override fun onCreate() {
        super.onCreate()
        // onAuthenticated runs here only when a session is already signed in at launch; reading
        // container here also builds it.
        if (backgroundAuthRefreshEnabled && container.authSession.isAuthenticated.value) {
            authRefreshLifecycle.onAuthenticated()
        }
    }
}

/**
 * Supplies the Authorization header from the session when one is available.
 */
fun authorizationHeadersProvider(authSession: AuthSession): AuthHeadersProvider =
    AuthHeadersProvider {
        // Builds a new map on each call: an Authorization entry when the session has a header,
        // otherwise an empty map.
        buildMap {
            authSession.authorizationHeader()?.let { put("Authorization", it) }
        }
    }
