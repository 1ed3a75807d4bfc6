/*
 * Checks the sign-in and shell rules under Robolectric against in-memory fakes: a store holding
 * one record, a work gateway that logs enqueue and cancel calls, and a token repository whose
 * answers depend on fixed codes. The fake clock `now` is read by both the session and the
 * coordinator, so moving it makes the stored token fresh or stale. The email OTP controller runs
 * on the same coordinator, so sign-in through it reaches the same session and work log. Deep links
 * are checked against lists of accepted and refused links.
 */
package app.perplexity.shell

import android.net.Uri
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import app.perplexity.computer.demo.AuthRefreshWorker
import app.perplexity.computer.demo.AuthWorkGateway
import app.perplexity.computer.demo.ComputerDeepLink
import app.perplexity.computer.demo.ComputerDestination
import app.perplexity.computer.demo.WorkManagerAuthRefreshLifecycle
import app.perplexity.computer.demo.runAuthRefreshWork
import app.perplexity.computer.demo.toWorkerResult
import app.perplexity.core.auth.AuthCoordinator
import app.perplexity.core.auth.AuthCredentials
import app.perplexity.core.auth.AuthRefreshException
import app.perplexity.core.auth.AuthRefreshOutcome
import app.perplexity.core.auth.AuthRefreshOutcome.*
import app.perplexity.core.auth.AuthTokenRepository
import app.perplexity.core.auth.EmailOtpAuthController
import app.perplexity.core.auth.EmailOtpAuthState
import app.perplexity.core.auth.EmailOtpExchangeResult
import app.perplexity.core.auth.EmailOtpStep
import app.perplexity.core.auth.PersistedAuthRecord
import app.perplexity.core.auth.PersistentAuthCredentialStore
import app.perplexity.core.auth.SecurePersistentAuthSession
import app.perplexity.testing.TestApp
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the shell and sign-in jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class ShellRulesTest {
    /**
     * One hour in nanoseconds, the unit both clock lambdas return.
     */
    private val hour = TimeUnit.HOURS.toNanos(1)
    /**
     * Starting at 100 hours leaves room for the clock to move back two hours and stay positive.
     */
    private var now = 100 * hour
    /**
     * Keeps the one record in memory; write and clear always report success, so the session never
     * sees a storage failure.
     */
    private val store = object : PersistentAuthCredentialStore {
        var record: PersistedAuthRecord? = null
        override fun read() = record
        override fun write(record: PersistedAuthRecord) = true.also { this.record = record }
        override fun clear() = true.also { record = null }
    }
    /**
     * The session reads time through this lambda, so each change to `now` counts from its next
     * call.
     */
    private val session = SecurePersistentAuthSession(store) { now }
    private val work = mutableListOf<String>()
    /**
     * Fails the test unless the request runs AuthRefreshWorker daily and needs a connected
     * network, then logs the call so enqueues and cancels appear in call order.
     */
    private val gateway = object : AuthWorkGateway {
        override fun enqueue(name: String, request: PeriodicWorkRequest) {
            val spec = request.workSpec
            assertEquals(AuthRefreshWorker::class.java.name, spec.workerClassName)
            assertEquals(TimeUnit.DAYS.toMillis(1), spec.intervalDuration)
            assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
            work += "enqueue $name"
        }
        override fun cancel(name: String) { work += "cancel $name" }
    }
    /**
     * Tests swap this lambda to script the refresh answer; it may also throw or change the session
     * mid-refresh.
     */
    private var refreshAnswer: () -> Result<AuthCredentials> = { Result.success(AuthCredentials("refreshed")) }
    private var refreshCalls = 0
    /**
     * While set, exchangeEmailOtp suspends until the gate completes, so a test can act during a
     * code check.
     */
    private var exchangeGate: CompletableDeferred<Unit>? = null
    private val repository = object : AuthTokenRepository {
        override suspend fun exchangeGoogleToken(googleAuthToken: String) = error("not used")
        // An address without "@" is refused, which the "refused" step below relies on.
        override suspend fun requestEmailOtp(email: String) =
            if ("@" in email) Result.success(Unit) else Result.failure(IOException("refused"))
        override suspend fun exchangeEmailOtp(email: String, otp: String): Result<EmailOtpExchangeResult> {
            exchangeGate?.await()
            // 111111 signs in directly, 222222 asks for a TOTP step with challenge "challenge",
            // and any other code fails.
            return when (otp) {
                "111111" -> Result.success(EmailOtpExchangeResult.Credentials(AuthCredentials("signed-in")))
                "222222" -> Result.success(EmailOtpExchangeResult.AdditionalVerificationRequired("challenge"))
                else -> Result.failure(IOException("invalid_code"))
            }
        }
        override suspend fun verifyTotpChallenge(challengeToken: String, code: String) =
            if (challengeToken == "challenge" && code == "333333") Result.success(AuthCredentials("totp")) else Result.failure(IOException("invalid_code"))
        // Counting calls lets tests tell a real refresh from one answered without the repository.
        override suspend fun refresh(authorization: String): Result<AuthCredentials> {
            refreshCalls++
            return refreshAnswer()
        }
    }
    /**
     * Shares the repository, session and clock with the fakes above; its lifecycle turns sign-in
     * and sign-out into gateway calls.
     */
    private val coordinator = AuthCoordinator(repository, session, WorkManagerAuthRefreshLifecycle(gateway)) { now }
    private val controller = EmailOtpAuthController(coordinator)

    private fun refreshIfStale() = runBlocking { coordinator.refreshIfStale() }

    @Test
    fun refreshIfStaleRefreshesOnlyStaleOrBusinessSessions() {
        // With no token stored, nothing is refreshed.
        assertEquals(Unauthenticated, refreshIfStale())
        session.acceptToken("a.b.c")
        // Token accepted at 100 h: at 119 h it is Fresh, at 120 h Refreshed, so the test puts the
        // limit between 19 and 20 hours.
        now += 19 * hour
        assertEquals(Fresh, refreshIfStale())
        assertEquals(0, refreshCalls)
        now += hour
        assertEquals(Refreshed, refreshIfStale())
        assertEquals("refreshed", session.token.value)
        // Refreshed at 120 h, the clock now reads 118 h, before the last refresh; that must count
        // as stale.
        now -= 2 * hour // the clock went back: stale
        assertEquals(Refreshed, refreshIfStale())
        // A token not shaped like a.b.c is refreshed right after acceptance.
        session.acceptToken("1234-ab-cd-ef-99") // a business token is exchanged whatever its age
        assertEquals(Refreshed, refreshIfStale())
        // A stored record with no refresh time must refresh on first check, even in a coordinator
        // built without a lifecycle.
        store.record = PersistedAuthRecord(AuthCredentials("x.y.z"), lastRefreshElapsedRealtimeNanos = null)
        assertEquals(Refreshed, runBlocking { AuthCoordinator(repository, SecurePersistentAuthSession(store) { now }).refreshIfStale() })
        // Four calls: at 120 h, after the clock went back, for the business token and for the
        // record without a time.
        assertEquals(4, refreshCalls)
    }

    @Test
    fun refreshOutcomesMapToSessionAndWorkerResults() {
        session.acceptToken("a.b.c")
        // 21 hours is past the 20-hour limit found above, so every attempt in the loop reaches the
        // repository.
        now += 21 * hour
        val expected = listOf(
            AuthRefreshException.Transient() to TransientFailure,
            AuthRefreshException.Permanent("bad") to PermanentFailure,
            IllegalStateException("boom") to PermanentFailure,
        )
        // Each failure leaves the stored token as it was; an unexpected exception type counts as
        // permanent.
        for ((failure, outcome) in expected) {
            refreshAnswer = { Result.failure(failure) }
            assertEquals(outcome, refreshIfStale())
            assertEquals("a.b.c", session.token.value)
        }
        // A thrown IOException, not a Result.failure, must count as transient.
        refreshAnswer = { throw IOException("down") }
        assertEquals(TransientFailure, refreshIfStale())
        // A newer token arrives while the refresh is in flight, so the late answer must not
        // replace it.
        refreshAnswer = { session.acceptToken("newer"); Result.success(AuthCredentials("late")) }
        assertEquals(Superseded, refreshIfStale())
        assertEquals("newer", session.token.value)
        now += 21 * hour
        // Unauthorized clears the token and cancels the daily work; a second refresh with no token
        // fails too.
        refreshAnswer = { Result.failure(AuthRefreshException.Unauthorized()) }
        assertTrue(runBlocking { coordinator.refresh() }.isFailure)
        assertNull(session.token.value)
        // Only a cancel: accepting tokens straight on the session enqueued nothing.
        assertEquals(listOf("cancel jwt_refresh_daily"), work)
        assertTrue(runBlocking { coordinator.refresh() }.isFailure)

        // These outcomes end the work; every other outcome makes WorkManager retry.
        val success = setOf(Refreshed, Fresh, Unauthenticated, UnauthorizedCleared, Superseded)
        for (outcome in AuthRefreshOutcome.entries) {
            val result = if (outcome in success) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
            assertEquals(result, outcome.toWorkerResult())
            assertEquals(result, runBlocking { runAuthRefreshWork { outcome } })
        }
        // Other exceptions from the work body mean retry, but cancellation is rethrown.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { runAuthRefreshWork { throw ClassCastException() } })
        assertThrows(CancellationException::class.java) { runBlocking { runAuthRefreshWork { throw CancellationException() } } }
    }

    @Test
    fun signInEnqueuesDailyRefreshAndSignOutCancelsIt() = runBlocking {
        // Signing in through the controller enqueues the daily work once; logout then cancels it
        // and clears the token.
        controller.requestCode("a@b.c")
        controller.verifyCode("111111")
        assertEquals(EmailOtpAuthState.SignedIn, controller.state.value)
        assertEquals(listOf("enqueue jwt_refresh_daily"), work)
        coordinator.logout()
        assertEquals(listOf("enqueue jwt_refresh_daily", "cancel jwt_refresh_daily"), work)
        assertNull(session.token.value)
    }

    @Test
    fun emailOtpControllerStepsAndErrors() = runBlocking {
        // A blank address ends in a request-code error.
        controller.requestCode("  ")
        assertEquals(EmailOtpAuthState.Error(EmailOtpStep.REQUEST_CODE), controller.state.value)
        // Verifying before any code was requested fails, even with the valid 111111.
        controller.verifyCode("111111")
        assertEquals(EmailOtpAuthState.Error(EmailOtpStep.VERIFY_CODE), controller.state.value)
        controller.requestCode("refused")
        assertEquals(EmailOtpAuthState.Error(EmailOtpStep.REQUEST_CODE), controller.state.value)
        controller.requestCode(" a@b.c ")
        assertEquals(EmailOtpAuthState.AwaitingCode, controller.state.value)
        controller.verifyCode("000000")
        assertEquals(EmailOtpAuthState.Error(EmailOtpStep.VERIFY_CODE), controller.state.value)
        // The spaces are trimmed: the fake fails any code other than the exact strings.
        controller.verifyCode(" 222222 ")
        assertEquals(EmailOtpAuthState.AwaitingTotp, controller.state.value)
        controller.verifyTotp("000000")
        assertEquals(EmailOtpAuthState.Error(EmailOtpStep.VERIFY_TOTP), controller.state.value)
        controller.verifyTotp("333333")
        assertEquals(EmailOtpAuthState.SignedIn, controller.state.value)
        assertEquals("totp", session.token.value)

        // Change email while a code is being checked: the late answer signs nobody in.
        session.clear()
        controller.requestCode("a@b.c")
        exchangeGate = CompletableDeferred()
        val verifying = launch { controller.verifyCode("111111") }
        // Lets the launched verification run until it suspends on the gate.
        yield()
        assertEquals(EmailOtpAuthState.VerifyingCode, controller.state.value)
        // Reset while the exchange is suspended: when the answer then arrives, the state stays
        // Idle and no token is stored.
        controller.reset()
        exchangeGate!!.complete(Unit)
        verifying.join()
        assertEquals(EmailOtpAuthState.Idle, controller.state.value)
        assertNull(session.token.value)
    }

    @Test
    fun deepLinksAcceptedAndRefused() {
        val accepted = mapOf(
            null to ComputerDestination.Root,
            "https://perplexity.ai/computer" to ComputerDestination.Root,
            "https://www.perplexity.ai/computer/tasks/t1" to ComputerDestination.Task("t1"),
            "perplexity-app://computer" to ComputerDestination.Root,
            "perplexity-app://computer/new" to ComputerDestination.Composer(),
            "perplexity-app://computer/tasks/t2" to ComputerDestination.Task("t2"),
            "singular-perplexity://computer" to ComputerDestination.Root,
        )
        // The link is the assertion message, naming the failing case.
        accepted.forEach { (link, destination) -> assertEquals(link, destination, ComputerDeepLink.parse(link?.let(Uri::parse))) }
        // Refused: plain http, a lookalike host, another path, extra segments, tasks without an
        // id, another host, and any singular-perplexity path beyond the root.
        listOf(
            "http://perplexity.ai/computer", "https://notperplexity.ai/computer", "https://perplexity.ai/other",
            "https://perplexity.ai/computer/tasks/t1/more", "perplexity-app://computer/tasks",
            "perplexity-app://other/new", "singular-perplexity://computer/new", "singular-perplexity://computer/tasks/t3",
        ).forEach { assertNull(it, ComputerDeepLink.parse(Uri.parse(it))) }
    }
}
