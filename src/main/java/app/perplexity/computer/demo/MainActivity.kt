package app.perplexity.computer.demo

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.perplexity.core.auth.AuthRefreshOutcome
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Activity hosting the auth gate and tabs. Auth state comes from the container's session, and the
 * local fields below drive what is shown.
 */
class MainActivity : ComponentActivity() {
    internal lateinit var container: AppContainer
    /**
     * Chooses whether a sign-out shows the expiry message. It is cleared after each sign-out, so
     * the next one shows the message again.
     */
    internal var logoutRequestedByUser: Boolean = false
    internal var destination: AppDestination by mutableStateOf(AppDestination.Computer())
    internal var discoverReturnDestination: AppDestination = AppDestination.Computer()
    internal var connectorReturnDestination: AppDestination = AppDestination.Computer()
    internal var authMessage: String? by mutableStateOf(null)
    /**
     * Stays false until the stale-session refresh has finished, so the auth gate does not flash
     * for a stored session.
     */
    internal var authBootstrapComplete: Boolean by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to a plain Computer destination when there is no intent data or it does not
        // parse as a deep link.
        destination = ComputerDeepLink.parse(intent?.data)?.let(AppDestination::Computer) ?: AppDestination.Computer()
        val app = application as PerplexityDemoApp
        container = app.container
        // A refresh only makes sense for a stored session. Without one, bootstrap is complete at
        // once.
        if (container.authSession.isAuthenticated.value) {
            lifecycleScope.launch {
                // This outcome means the stored session was cleared, so the OTP form is reset and
                // the expiry message shown.
                if (container.authCoordinator.refreshIfStale() == AuthRefreshOutcome.UnauthorizedCleared) {
                    container.emailOtpAuthController.reset()
                    authMessage = getString(R.string.error_message_authentication_expired)
                }
                // Set whatever the outcome, so the checking screen always gives way.
                authBootstrapComplete = true
            }
        } else {
            authBootstrapComplete = true
        }

        /**
         * Observe sign-out events so the UI resets the auth form and returns to the Computer tab.
         *
         * drop(1) skips the value a StateFlow emits on first collection; only later changes to
         * false matter here.
         *
         * logoutRequestedByUser keeps the "session expired" message from showing when the user
         * signed out on purpose; the flag is cleared once handled here.
         */
        lifecycleScope.launch {
            // This collector handles all later sign-outs, whether user-initiated or caused by
            // expiry.
            container.authSession.isAuthenticated
                .drop(1)
                .collect { isAuthenticated ->
                    if (!isAuthenticated) {
                        container.emailOtpAuthController.reset()
                        // Why: show a friendly message ONLY when the user did NOT request a logout
                        // themselves.
                        authMessage = if (logoutRequestedByUser) {
                            null
                        } else {
                            getString(R.string.error_message_authentication_expired)
                        }
                        logoutRequestedByUser = false
                        // Any deep-link destination is dropped after a sign-out.
                        destination = AppDestination.Computer()
                    }
                }
        }

        setContent {
            MaterialTheme {
                val authSession = container.authSession
                val authState by authSession.isAuthenticated.collectAsStateWithLifecycle()

                // Keep the window content out of screenshots while shown.
                DisposableEffect(Unit) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    ClearWindowFlagOnDispose(this@MainActivity)
                }

                Scaffold(
                    containerColor = PerplexityPalette.Background,
                    bottomBar = {
                        if (authState) {
                            // Tabs are only reachable while signed in.
                            AppNavigationMenu(destination = destination, darkTheme = true) { destination = it }
                        }
                    },
                    contentWindowInsets = WindowInsets.systemBars,
                    modifier = Modifier.fillMaxSize(),
                ) { padding ->
                    if (!authBootstrapComplete) {
                        AppStatusScreen(
                            modifier = Modifier.padding(padding),
                            headline = stringResource(R.string.bootstrap_checking_auth_title),
                            body = stringResource(R.string.bootstrap_checking_auth_body),
                        )
                    } else {
                        // Shows the sign-in form while signed out, and the current destination
                        // once signed in.
                        Box(modifier = Modifier.padding(padding)) { MainActivityContent(this@MainActivity)() }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one.
        setIntent(intent)
        // Intents without a parsable deep link leave the current destination unchanged.
        ComputerDeepLink.parse(intent.data)?.let { deepLink ->
            destination = AppDestination.Computer(deepLink)
        }
    }
}
