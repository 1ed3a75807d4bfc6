/*
 * Runs launch, sign-in and the app shell against the test server: email-code and TOTP sign-in,
 * restoring and refreshing a stored session, sign-out after unauthorized replies, deep links, menu
 * destinations and the secure-window flag. Auth state is read from the running app's container. A
 * fresh SecurePersistentAuthSession on the same app shows what is stored. A stored session is
 * written before launch and the clock is moved ahead, so the app finds it already aged when it
 * starts.
 */
package app.perplexity.shell

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import app.perplexity.computer.demo.MainActivity
import app.perplexity.computer.demo.R
import app.perplexity.core.auth.SecurePersistentAuthSession
import app.perplexity.testing.AppTest
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock
import stubs.TOTP_EMAIL

/** The app shell and sign-in, run as the app joins them against the stand-in. */
class ShellJobsTest : AppTest() {
    /**
     * A getter, so each read gets the current value.
     */
    private val authenticated get() = app.container.authSession.isAuthenticated.value

    /** A sign-in an earlier run of the app stored, [hoursAgo] before this launch. */
    private fun storedSession(token: String, hoursAgo: Long = 21) {
        // Must run before launch so the app finds the token at start; the clock then moves ahead
        // by [hoursAgo], 21 by default.
        SecurePersistentAuthSession(app).acceptToken(token)
        ShadowSystemClock.advanceBy(Duration.ofHours(hoursAgo))
    }

    /** A token the stand-in issued, got as a sign-in would get it. */
    private fun issuedToken(email: String): String {
        // Goes through the email step, then the code step with the code the server recorded, and
        // returns the reply's "token" field. getValue throws if the reply has no token.
        val http = OkHttpClient()
        fun post(path: String, body: RequestBody) =
            http.newCall(Request.Builder().url(server.url + path).post(body).build()).execute().use { it.body!!.string() }
        post("api/auth/signin-email", FormBody.Builder().add("email", email).build())
        val reply = post("api/auth/signin-otp", """{"email":"$email","otp":"${server.codeFor(email)}"}""".toRequestBody("application/json".toMediaType()))
        return Json.parseToJsonElement(reply).jsonObject.getValue("token").jsonPrimitive.content
    }

    @Test
    fun startShowsSignInThenTabs() {
        launch()
        waitFor(string(R.string.placeholder_email))
        // Before sign-in no tab is shown.
        assertNull(find("Subscription"))
        signIn()
        waitFor("Subscription")
        waitFor("New task")
        // After sign-in the email form is gone.
        assertNull(find(string(R.string.placeholder_email)))
    }

    @Test
    fun wrongCodeKeepsTheCodeStepThenSignsIn() {
        launch()
        type("user@stand-in.test")
        click(string(R.string.button_continue_with_email))
        waitFor(string(R.string.title_check_your_email))
        val code = server.codeFor("user@stand-in.test")!!
        // Picks a six-digit code that is sure to differ from the real one.
        type(if (code == "000000") "111111" else "000000")
        click(string(R.string.button_continue_with_email))
        waitFor(string(R.string.otp_error_invalid_code))
        assertNotNull(find(string(R.string.title_check_your_email)))
        // A wrong code keeps the code step open and leaves the session signed out.
        assertFalse(authenticated)
        type(code)
        click(string(R.string.button_continue_with_email))
        waitUntil(what = "sign-in") { authenticated }
        waitFor("Subscription")
    }

    @Test
    fun signInThroughTotpChallenge() {
        // TOTP_EMAIL is the address that leads sign-in through a TOTP challenge.
        signIn(TOTP_EMAIL)
        waitFor("Subscription")
    }

    @Test
    fun changeEmailResetsTheForm() {
        launch()
        type("user@stand-in.test")
        click(string(R.string.button_continue_with_email))
        waitFor(string(R.string.title_check_your_email))
        click(string(R.string.button_change_email))
        waitFor(string(R.string.placeholder_email))
        assertNull(find(string(R.string.title_check_your_email)))
        // The typed address doesn't survive going back to the email step.
        assertNull(find("user@stand-in.test"))
    }

    @Test
    fun staleStoredSessionIsRestoredAndRefreshed() {
        // A real token, so the server will accept it when the app refreshes it.
        val stored = issuedToken("user@stand-in.test")
        storedSession(stored)
        // The latch holds the server's replies, so the checking screen stays up until countDown
        // releases it.
        server.hold = CountDownLatch(1)
        launch()
        waitFor(string(R.string.bootstrap_checking_auth_title))
        server.hold!!.countDown()
        waitGone(string(R.string.bootstrap_checking_auth_title))
        waitFor("New task")
        val refreshed = app.container.authSession.token.value
        assertNotEquals(stored, refreshed)
        // The app now holds a new token, and the same value is in storage.
        assertEquals(refreshed, SecurePersistentAuthSession(app).token.value)
    }

    @Test
    fun refusedRefreshClearsTheStoredSession() {
        // A token the server never issued, so the refresh at launch is refused.
        storedSession("never.issued.token")
        launch()
        waitFor(string(R.string.error_message_authentication_expired))
        assertNotNull(find(string(R.string.placeholder_email)))
        assertFalse(authenticated)
        // A refused refresh also deletes the stored token.
        assertNull(SecurePersistentAuthSession(app).token.value)
    }

    @Test
    fun secondUnauthorizedSignsOutWithTheExpiryMessage() {
        signIn()
        waitFor("Subscription")
        // After revoke, the server rejects the session, so opening Artifacts gets unauthorized
        // replies and signs the user out.
        server.revoke()
        click("Artifacts")
        waitFor(string(R.string.error_message_authentication_expired))
        assertFalse(authenticated)
        assertNull(find("Subscription"))
    }

    @Test
    fun deepLinksAtLaunchAndInNewIntents() {
        val entry = server.seedThread("Tides of the northern sea")
        // The link is kept through sign-in and then opens that task.
        launch("https://www.perplexity.ai/computer/tasks/$entry")
        signIn()
        waitFor("Follow up")
        waitFor("Tides of the northern sea")
        // A VIEW intent sent to the running activity opens a new task.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("perplexity-app://computer/new")))
        waitFor("Describe a task")
        val resolved = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("singular-perplexity://computer")), 0)
        // The manifest resolves this scheme to exactly one activity, MainActivity.
        assertEquals(MainActivity::class.java.name, resolved.single().activityInfo.name)
    }

    @Test
    fun menuOpensDeferredDestinationsAndGoBackReturns() {
        signIn()
        // Each label opens a page with Go back, which leads back to New task.
        for (label in listOf("Finance", "Subscription")) {
            click(label)
            waitFor("Go back")
            click("Go back")
            waitGone("Go back")
            waitFor("New task")
        }
    }

    @Test
    fun windowIsSecureOnTheSignInFormOnly() {
        // In Kotlin the infix and binds tighter than !=, so this checks the FLAG_SECURE bit.
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        launch()
        waitFor(string(R.string.placeholder_email))
        assertTrue(secure())
        signIn()
        // The flag clears some time after sign-in, so the test waits for it rather than asserting
        // at once.
        waitUntil(what = "the flag cleared after sign-in") { !secure() }
    }
}
