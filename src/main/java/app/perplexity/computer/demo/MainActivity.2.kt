package app.perplexity.computer.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.perplexity.core.auth.EmailOtpAuthState
import app.perplexity.core.auth.EmailOtpStep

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
    // These fixed colours ignore the theme. Only the error text below takes its colour from
    // MaterialTheme.
    val background = Color(0xFFFBFAF7)
    val foreground = Color(0xFF20211F)
    val muted = Color(0xFF6D6F6B)
    val outline = Color(0xFFB8B8B2)
    val accent = Color(0xFF20808D)

    // A failed code check stays on the code step because this Error carries VERIFY_CODE, so the
    // field and typed code stay on screen. An Error with any other step matches neither flag and
    // falls through to the email form.
    val isAwaitingCode = state == EmailOtpAuthState.AwaitingCode ||
        state == EmailOtpAuthState.VerifyingCode ||
        (state is EmailOtpAuthState.Error && (state as EmailOtpAuthState.Error).step == EmailOtpStep.VERIFY_CODE)
    // These states never overlap with the ones above, so at most one of the two flags is true.
    val isAwaitingTotp = state == EmailOtpAuthState.AwaitingTotp ||
        state == EmailOtpAuthState.VerifyingTotp ||
        (state is EmailOtpAuthState.Error && (state as EmailOtpAuthState.Error).step == EmailOtpStep.VERIFY_TOTP)

    // The title, the branch below and the message check all use the same two flags, so they always
    // agree on the step.
    val title = when {
        isAwaitingCode -> stringResource(id = R.string.title_check_your_email)
        isAwaitingTotp -> stringResource(id = R.string.title_enter_code)
        else -> stringResource(id = R.string.button_continue_with_email)
    }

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
            // fillMaxWidth before widthIn(max = 520.dp) fills narrow screens and stops at 520dp on
            // wide ones, where the Box centres the column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 520.dp)
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // With spacedBy(16.dp), the title sits 40 + 16 = 56dp below the top edge.
                Spacer(modifier = Modifier.height(40.dp))

                Text(
                    text = title,
                    color = foreground,
                    style = MaterialTheme.typography.headlineSmall
                )

                // The caller's message appears only on the email step. During a code step the
                // step's own instruction line takes its place.
                if (!message.isNullOrBlank() && !isAwaitingCode && !isAwaitingTotp) {
                    Text(
                        text = message,
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // This shows for every Error state whatever its step, including one that lands on
                // the email form.
                if (state is EmailOtpAuthState.Error) {
                    Text(
                        text = stringResource(id = R.string.otp_error_invalid_code),
                        color = MaterialTheme.colorScheme.error
                    )
                }

                if (isAwaitingTotp) {
                    Text(
                        text = stringResource(id = R.string.totp_challenge_instruction),
                        color = muted
                    )
                    // Input is locked only during VerifyingTotp. After an error the field reopens
                    // with the previous code still in it.
                    AuthCodeField(
                        value = otp,
                        onValueChange = onOtpChange,
                        enabled = state != EmailOtpAuthState.VerifyingTotp,
                        colors = colors
                    )
                    // This stays off while the code is blank or whitespace, and while
                    // VerifyingTotp, so the callback cannot fire again during verification.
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
                    // This is the same guard as the TOTP step, keyed to VerifyingCode.
                    AuthPrimaryButton(
                        enabled = otp.isNotBlank() && state != EmailOtpAuthState.VerifyingCode,
                        onClick = onVerifyCode,
                        accent = accent
                    )
                    OutlinedButton(onClick = onReset) {
                        Text(text = stringResource(id = R.string.button_change_email))
                    }
                } else {
                    // The field is read-only while SendingCode, so the address cannot change while
                    // the code request is in flight.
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
                    // Only blankness is checked, so "  " keeps this off, but any non-blank text,
                    // valid address or not, enables it.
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
 * Both code steps share this field. Input is masked and opens the numeric password keyboard.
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
        // Every primary button on every step shows this same label.
        Text(text = stringResource(id = R.string.button_continue_with_email))
    }
}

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
        // These strings are literals rather than resources, so they are never translated.
        Text(text = "This surface is deferred to a later evidence-gated alignment phase and is not implemented in this build.")
        OutlinedButton(onClick = onBack) {
            Text(text = "Go back")
        }
    }
}
