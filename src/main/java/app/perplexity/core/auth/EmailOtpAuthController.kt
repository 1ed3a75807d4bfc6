/*
 * Drives email one-time-code sign-in as a small state machine: request a code for an email,
 * exchange the code, and, if the coordinator asks for more, verify a TOTP challenge. Each step
 * claims a single active-operation slot under operationLock and calls the suspending coordinator
 * outside the lock. It then re-enters the lock and applies the result only if its generation is
 * still current. The email and later the challenge token carry over between steps in pending
 * fields, so calls must come in order; an out-of-order or blank call sets Error for that step.
 */
package app.perplexity.core.auth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EmailOtpAuthController(
    private val coordinator: AuthCoordinator,
) {
    /**
     * Guards every mutable field below and every write to mutableState, so the checks and updates
     * of one step are never interleaved with another caller's.
     */
    private val operationLock = Any()
    /**
     * True while a coordinator call is in flight; any step started meanwhile returns at once
     * without touching state.
     */
    private var operationActive = false

    // Bumped for every started operation and on reset, so results of superseded operations are dropped.
    private var operationGeneration = 0L
    /**
     * Set only after a successful code request and read by verifyCode, which cannot start without
     * it.
     */
    private var pendingEmail: String? = null
    /**
     * Set only when the code exchange reports that additional verification is required; verifyTotp
     * cannot start without it.
     */
    private var pendingChallengeToken: String? = null
    private val mutableState = MutableStateFlow<EmailOtpAuthState>(EmailOtpAuthState.Idle)

    val state: StateFlow<EmailOtpAuthState> = mutableState.asStateFlow()

    suspend fun requestCode(email: String) {
        val trimmedEmail = email.trim()
        val operation = synchronized(operationLock) {
            when {
                operationActive -> null
                trimmedEmail.isEmpty() -> {
                    mutableState.value = EmailOtpAuthState.Error(EmailOtpStep.REQUEST_CODE)
                    null
                }
                else -> beginOperationLocked(EmailOtpAuthState.SendingCode)
            }
        } ?: return

        try {
            // Runs outside the lock, so a slow request does not block reset or state reads.
            val result = coordinator.requestEmailOtp(trimmedEmail)
            completeOperation(operation) {
                if (result.isSuccess) {
                    pendingEmail = trimmedEmail
                    pendingChallengeToken = null
                    mutableState.value = EmailOtpAuthState.AwaitingCode
                } else {
                    pendingEmail = null
                    pendingChallengeToken = null
                    mutableState.value = EmailOtpAuthState.Error(EmailOtpStep.REQUEST_CODE)
                }
            }
        } catch (cancellation: CancellationException) {
            // Only the current operation rolls back to Idle and forgets the email; if a reset or
            // newer step already replaced it, that newer state is kept.
            synchronized(operationLock) {
                val isCurrentOperation = operation == operationGeneration
                if (isCurrentOperation) {
                    operationActive = false
                    pendingEmail = null
                    pendingChallengeToken = null
                    mutableState.value = EmailOtpAuthState.Idle
                }
            }
            // Rethrown so the caller's coroutine still ends as cancelled.
            throw cancellation
        }
    }

    suspend fun verifyCode(otp: String) {
        val trimmedOtp = otp.trim()
        val pendingOperation = synchronized(operationLock) {
            val email = pendingEmail
            when {
                operationActive -> null
                email == null || trimmedOtp.isEmpty() -> {
                    mutableState.value = EmailOtpAuthState.Error(EmailOtpStep.VERIFY_CODE)
                    null
                }
                else -> beginOperationLocked(EmailOtpAuthState.VerifyingCode)?.let { operation ->
                    operation to email
                }
            }
        } ?: return
        // The email was read under the lock, so a reset during the call cannot change which
        // address is exchanged.
        val (operation, email) = pendingOperation

        try {
            val result = coordinator.exchangeEmailOtp(email, trimmedOtp)
            completeOperation(operation) {
                if (result.isSuccess) {
                    when (val outcome = result.getOrThrow()) {
                        EmailOtpSignInOutcome.SignedIn -> {
                            clearPendingValues()
                            mutableState.value = EmailOtpAuthState.SignedIn
                        }
                        is EmailOtpSignInOutcome.AdditionalVerificationRequired -> {
                            // Clearing the email means verifyCode cannot be retried from here;
                            // only verifyTotp can continue.
                            pendingEmail = null
                            pendingChallengeToken = outcome.challengeToken
                            mutableState.value = EmailOtpAuthState.AwaitingTotp
                        }
                    }
                } else {
                    // pendingEmail is kept so the user can retry with another code.
                    mutableState.value = EmailOtpAuthState.Error(EmailOtpStep.VERIFY_CODE)
                }
            }
        } catch (cancellation: CancellationException) {
            synchronized(operationLock) {
                val isCurrentOperation = operation == operationGeneration
                if (isCurrentOperation) {
                    operationActive = false
                    // Cancelling goes back to AwaitingCode with the email still pending, so a new
                    // code can be entered.
                    mutableState.value = EmailOtpAuthState.AwaitingCode
                }
            }
            throw cancellation
        }
    }

    suspend fun verifyTotp(code: String) {
        val trimmedCode = code.trim()
        val pendingOperation = synchronized(operationLock) {
            val challengeToken = pendingChallengeToken
            when {
                operationActive -> null
                challengeToken == null || trimmedCode.isEmpty() -> {
                    mutableState.value = EmailOtpAuthState.Error(EmailOtpStep.VERIFY_TOTP)
                    null
                }
                else -> beginOperationLocked(EmailOtpAuthState.VerifyingTotp)?.let { operation ->
                    operation to challengeToken
                }
            }
        } ?: return
        val (operation, challengeToken) = pendingOperation

        try {
            val result = coordinator.verifyTotpChallenge(challengeToken, trimmedCode)
            completeOperation(operation) {
                if (result.isSuccess) {
                    clearPendingValues()
                    mutableState.value = EmailOtpAuthState.SignedIn
                } else {
                    // The challenge token is kept, so another TOTP code can be tried.
                    mutableState.value = EmailOtpAuthState.Error(EmailOtpStep.VERIFY_TOTP)
                }
            }
        } catch (cancellation: CancellationException) {
            synchronized(operationLock) {
                val isCurrentOperation = operation == operationGeneration
                if (isCurrentOperation) {
                    operationActive = false
                    mutableState.value = EmailOtpAuthState.AwaitingTotp
                }
            }
            throw cancellation
        }
    }

    fun reset() {
        synchronized(operationLock) {
            // Bumping the generation orphans any call in flight: if requestCode holds generation 1
            // and reset raises it to 2, its later result fails the check in completeOperation and
            // the state stays Idle.
            operationGeneration += 1
            operationActive = false
            coordinator.invalidatePendingSignIn()
            clearPendingValues()
            mutableState.value = EmailOtpAuthState.Idle
        }
    }

    // Must be called while holding operationLock.
    private fun beginOperationLocked(initialState: EmailOtpAuthState): Long? {
        if (operationActive) return null
        operationActive = true
        // Each started operation gets a new number, which the caller passes back to
        // completeOperation and to its cancellation handling.
        operationGeneration += 1
        coordinator.invalidatePendingSignIn()
        mutableState.value = initialState
        return operationGeneration
    }

    // Applies the update only if no newer operation or reset happened in the meantime.
    private inline fun completeOperation(generation: Long, update: () -> Unit) {
        synchronized(operationLock) {
            // A stale generation returns without clearing operationActive, because that flag now
            // belongs to the newer operation or was already cleared by reset.
            if (generation != operationGeneration) return
            operationActive = false
            update()
        }
    }

    private fun clearPendingValues() {
        pendingEmail = null
        pendingChallengeToken = null
    }
}
