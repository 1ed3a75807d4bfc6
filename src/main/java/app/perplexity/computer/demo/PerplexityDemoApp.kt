package app.perplexity.computer.demo

import android.app.Application
import app.perplexity.core.auth.AuthRefreshLifecycle
import app.perplexity.core.auth.SecurePersistentAuthSession

open class PerplexityDemoApp : Application() {
    /**
     * Lazy so that a subclass override of backgroundAuthRefreshEnabled is read after construction,
     * not during it.
     */
    private val authRefreshLifecycle: AuthRefreshLifecycle by lazy {
        if (backgroundAuthRefreshEnabled) {
            WorkManagerAuthRefreshLifecycle(this)
        } else {
            AuthRefreshLifecycle.None
        }
    }

    protected open val backgroundAuthRefreshEnabled: Boolean = true

    /**
     * Synchronized so concurrent first calls share one container.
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
        // Resumes background refresh for a session restored from storage at launch.
        if (backgroundAuthRefreshEnabled && container.authSession.isAuthenticated.value) {
            authRefreshLifecycle.onAuthenticated()
        }
    }
}
