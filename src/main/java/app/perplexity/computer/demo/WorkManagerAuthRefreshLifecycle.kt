/*
 * Bridges authentication lifecycle events to a work gateway: authentication enqueues a refresh
 * work request under one fixed unique name, and logout cancels work under that same name.
 */
package app.perplexity.computer.demo

import android.content.Context
import app.perplexity.core.auth.AuthRefreshLifecycle

class WorkManagerAuthRefreshLifecycle(
    private val gateway: AuthWorkGateway,
) : AuthRefreshLifecycle {
    constructor(context: Context) : this(AndroidAuthWorkGateway(context))

    override fun onAuthenticated() {
        gateway.enqueue(UNIQUE_WORK_NAME, buildAuthRefreshWorkRequest())
    }

    override fun onLoggedOut() {
        gateway.cancel(UNIQUE_WORK_NAME)
    }

    companion object {
        const val UNIQUE_WORK_NAME = "jwt_refresh_daily"
    }
}
