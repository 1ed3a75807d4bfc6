/*
 * Hosts the app's single Compose UI and holds it behind sign-in. onCreate picks a start
 * destination from a deep link and runs an auth check. Until that check finishes, the Scaffold
 * shows a status screen; after it, the main content. Sign-in state from the container's auth
 * session goes two ways: a coroutine resets the OTP controller, sets authMessage and returns to
 * Computer on later sign-outs, and the composition uses it to show or hide the navigation bar.
 * destination, authMessage and authBootstrapComplete are Compose state, so writes from coroutines
 * or onNewIntent recompose the UI. AuthBar draws the email, emailed-code and TOTP steps from an
 * EmailOtpAuthState and sends all input back through callbacks.
 */
package app.perplexity.computer.demo

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.perplexity.core.auth.AuthRefreshOutcome
import app.perplexity.core.auth.EmailOtpAuthState
import app.perplexity.core.auth.EmailOtpStep
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned from the application in onCreate before any coroutine or composition reads it;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var container: AppContainer
    /**
     * Plain field, not Compose state. The sign-out collector in onCreate reads it and then clears
     * it, so it must be true before the session turns unauthenticated or the expired message still
     * appears.
     */
    internal var logoutRequestedByUser: Boolean = false
    /**
     * Compose state, so assignments from the nav bar, the sign-out handler or onNewIntent
     * recompose the screen; the default is a Computer destination with no deep link.
     */
    internal var destination: AppDestination by mutableStateOf(AppDestination.Computer())
    /**
     * Plain fields, not Compose state, so writing them recomposes nothing; both start at a
     * Computer destination.
     */
    internal var discoverReturnDestination: AppDestination = AppDestination.Computer()
    internal var connectorReturnDestination: AppDestination = AppDestination.Computer()
    /**
     * Null means no message; it is set when the startup refresh clears the session or when the
     * session is lost without a user logout, and set to null after a user-requested logout.
     */
    internal var authMessage: String? by mutableStateOf(null)
    /**
     * Stays false until the startup auth check ends, and while false the Scaffold shows only the
     * status screen; only this class can write it.
     */
    internal var authBootstrapComplete: Boolean by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null intent, missing data or a link that does not parse falls back to a plain Computer
        // destination; a parsed link becomes Computer(deepLink).
        destination = ComputerDeepLink.parse(intent?.data)?.let(AppDestination::Computer) ?: AppDestination.Computer()
        val app = application as PerplexityDemoApp
        container = app.container
        // Only an already signed-in session needs the refresh check; a signed-out start marks the
        // bootstrap done at once and never shows the checking screen.
        if (container.authSession.isAuthenticated.value) {
            lifecycleScope.launch {
                // Suspends until the check returns; UnauthorizedCleared means the stored session
                // was dropped, so the OTP form is reset and the expired-session message is
                // prepared for the sign-in screen.
                if (container.authCoordinator.refreshIfStale() == AuthRefreshOutcome.UnauthorizedCleared) {
                    container.emailOtpAuthController.reset()
                    authMessage = getString(R.string.error_message_authentication_expired)
                }
                // Set after the check whatever its outcome, so the status screen stays up until
                // the session's fate is known.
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
            // Runs in lifecycleScope, so collection stops when the activity is destroyed.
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
                        // Goes back to a Computer destination without a deep link, so the user
                        // does not return to the earlier screen after signing in again.
                        destination = AppDestination.Computer()
                    }
                }
        }

        setContent {
            MaterialTheme {
                val authSession = container.authSession
                // Lifecycle-aware collection that updates only while the activity is at least
                // STARTED; it decides whether the bottom bar exists.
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
                            // The bar writes the chosen destination straight into the state field,
                            // which recomposes the content below.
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
        // setIntent makes later reads of intent return this intent instead of the launch intent.
        setIntent(intent)
        // Unlike onCreate, a link that does not parse leaves the current destination as it is
        // instead of resetting it.
        ComputerDeepLink.parse(intent.data)?.let { deepLink ->
            destination = AppDestination.Computer(deepLink)
        }
    }
}

/**
 * Picks one of three forms from the state: TOTP entry, emailed-code entry, or email entry for
 * every other state, including an Error at any other step. Each primary button is enabled only
 * when its field is not blank and its request is not in flight, and the field is locked while that
 * request runs.
 */
@Composable
fun AuthBar(
    state: EmailOtpAuthState,
    message: String?,
    email: String,
    otp: String,
    onEmailChange: (String) -> Unit,
    onOtpChange: (String) -> Unit,
    onRequestCode: () -> Unit,
    onVerifyCode: () -> Unit,
    onVerifyTotp: () -> Unit,
    onReset: () -> Unit
) {
    // Fixed colors for this screen that do not follow MaterialTheme's color scheme; only the error
    // text uses the theme.
    val background = Color(0xFFFBFAF7)
    val foreground = Color(0xFF20211F)
    val muted = Color(0xFF6D6F6B)
    val outline = Color(0xFFB8B8B2)
    val accent = Color(0xFF20808D)

    // Error states carry the step that failed, so a failed check stays on the code form: Error
    // with step VERIFY_CODE counts as awaiting code, like AwaitingCode and VerifyingCode.
    val isAwaitingCode = state == EmailOtpAuthState.AwaitingCode ||
        state == EmailOtpAuthState.VerifyingCode ||
        (state is EmailOtpAuthState.Error && state.step == EmailOtpStep.VERIFY_CODE)
    // Same grouping for the TOTP step; the two flags cannot both be true, since each matches
    // different states or a different Error step.
    val isAwaitingTotp = state == EmailOtpAuthState.AwaitingTotp ||
        state == EmailOtpAuthState.VerifyingTotp ||
        (state is EmailOtpAuthState.Error && state.step == EmailOtpStep.VERIFY_TOTP)

    // Example: Error at VERIFY_TOTP sets isAwaitingTotp, so the title is the enter-code string; a
    // state matching neither flag gets the continue-with-email title.
    val title = when {
        isAwaitingCode -> stringResource(id = R.string.title_check_your_email)
        isAwaitingTotp -> stringResource(id = R.string.title_enter_code)
        else -> stringResource(id = R.string.button_continue_with_email)
    }

    // One set of field colors, shared by the email field and both code fields.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = foreground,
        unfocusedTextColor = foreground,
        focusedBorderColor = accent,
        unfocusedBorderColor = outline
    )

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = background
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 520.dp)
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(40.dp))

                Text(
                    text = title,
                    color = foreground,
                    style = MaterialTheme.typography.headlineSmall
                )

                // The message, such as the expired-session text, shows only on the email form and
                // stays hidden during either code step even when set.
                if (!message.isNullOrBlank() && !isAwaitingCode && !isAwaitingTotp) {
                    Text(
                        text = message,
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // Every Error state shows the same invalid-code text, whatever step it came from.
                if (state is EmailOtpAuthState.Error) {
                    Text(
                        text = stringResource(id = R.string.otp_error_invalid_code),
                        color = MaterialTheme.colorScheme.error
                    )
                }

                // The TOTP branch is checked before the code branch; both read the same otp value
                // and write it through onOtpChange.
                if (isAwaitingTotp) {
                    Text(
                        text = stringResource(id = R.string.totp_challenge_instruction),
                        color = muted
                    )
                    AuthCodeField(
                        value = otp,
                        onValueChange = onOtpChange,
                        enabled = state != EmailOtpAuthState.VerifyingTotp,
                        colors = colors
                    )
                    AuthPrimaryButton(
                        enabled = otp.isNotBlank() && state != EmailOtpAuthState.VerifyingTotp,
                        onClick = onVerifyTotp,
                        accent = accent
                    )
                    OutlinedButton(onClick = onReset) {
                        Text(text = stringResource(id = R.string.button_change_email))
                    }
                } else if (isAwaitingCode) {
                    Text(
                        text = stringResource(id = R.string.otp_message_sign_in_link_sent, email),
                        color = muted
                    )
                    AuthCodeField(
                        value = otp,
                        onValueChange = onOtpChange,
                        enabled = state != EmailOtpAuthState.VerifyingCode,
                        colors = colors
                    )
                    AuthPrimaryButton(
                        enabled = otp.isNotBlank() && state != EmailOtpAuthState.VerifyingCode,
                        onClick = onVerifyCode,
                        accent = accent
                    )
                    OutlinedButton(onClick = onReset) {
                        Text(text = stringResource(id = R.string.button_change_email))
                    }
                } else {
                    // Email form: shown for every state not grouped above and disabled only while
                    // SendingCode.
                    OutlinedTextField(
                        value = email,
                        onValueChange = onEmailChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state != EmailOtpAuthState.SendingCode,
                        label = { Text(text = stringResource(id = R.string.placeholder_email)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = colors
                    )
                    // A blank or whitespace-only email keeps the button disabled, as does a
                    // request in flight.
                    AuthPrimaryButton(
                        enabled = email.isNotBlank() && state != EmailOtpAuthState.SendingCode,
                        onClick = onRequestCode,
                        accent = accent
                    )
                }
            }
        }
    }
}

/**
 * Masks the code with PasswordVisualTransformation and asks for a numeric password keyboard; the
 * caller sets enabled so the field locks during verification.
 */
@Composable
private fun AuthCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    colors: TextFieldColors
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(text = stringResource(id = R.string.placeholder_enter_code)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = colors
    )
}

/**
 * Full-width 52dp button filled with the given accent color; every use shows the
 * continue-with-email label, and the action comes from onClick.
 */
@Composable
private fun AuthPrimaryButton(
    enabled: Boolean,
    onClick: () -> Unit,
    accent: Color
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = accent
        )
    ) {
        Text(text = stringResource(id = R.string.button_continue_with_email))
    }
}

/**
 * Shows a heading, fixed text and a back button that calls onBack; unlike the sign-in form, its
 * texts are literal strings, not string resources.
 */
@Composable
fun DeferredDestinationScreen(
    label: String,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = label, style = MaterialTheme.typography.headlineMedium)
        Text(text = "This surface is deferred to a later evidence-gated alignment phase and is not implemented in this build.")
        OutlinedButton(onClick = onBack) {
            Text(text = "Go back")
        }
    }
}
