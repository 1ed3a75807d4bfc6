package app.perplexity.testing

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.perplexity.computer.demo.MainActivity
import app.perplexity.computer.demo.PerplexityDemoApp
import app.perplexity.computer.demo.R
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.StandInServer
import stubs.TOTP_EMAIL

/** The app as tests run it: background refresh off, so no WorkManager database is needed. */
class TestApp : PerplexityDemoApp() {
    override val backgroundAuthRefreshEnabled: Boolean = false
}

/**
 * Base of the job tests: the stand-in server in-process on a free 127.0.0.1 port, the app pointed
 * at it by api.baseUrl, the AndroidKeyStore stand-in installed, MainActivity under Robolectric and
 * helpers that drive Compose through its semantics tree.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
abstract class AppTest {
    lateinit var server: StandInServer
    var controller: ActivityController<MainActivity>? = null
    val app: PerplexityDemoApp get() = RuntimeEnvironment.getApplication() as PerplexityDemoApp
    val activity: MainActivity get() = checkNotNull(controller).get()

    @Before
    fun startStandIn() {
        server = StandInServer(log = {}).start()
        System.setProperty("api.baseUrl", server.url)
        AndroidKeyStoreStandIn.install()
        // Compose's one main-thread dispatcher outlives the test: Robolectric dropped the frame and
        // task it had posted, so clear its "already scheduled" flags or nothing recomposes, and post
        // the queued tasks again: one may be GlobalSnapshotManager's, and if it is lost no state
        // written outside composition shows until the next idle().
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (name in listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch", "toRunOnFrame")) {
            val field = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
            (field.get(main) as? MutableCollection<*>)?.clear() ?: field.setBoolean(main, false)
        }
        main.dispatch(EmptyCoroutineContext, Runnable {})
    }

    @After
    fun stopStandIn() {
        runCatching { controller?.pause()?.stop()?.destroy() }
        server.stop()
        System.clearProperty("api.baseUrl")
    }

    /** Starts MainActivity, opened on [deepLink] when given, and waits for its first screen. */
    fun launch(deepLink: String? = null): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        if (deepLink != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(deepLink))
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Advances the main looper by [ms] of fake time, then lays out every Compose root. */
    fun idle(ms: Long = 50) {
        // Compose's global snapshot observer may be bound to an earlier test's looper; apply writes here.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles and sleeps in real time until [condition] holds, so HTTP answers can arrive. */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; screen shows: ${texts()}" }
            idle()
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String, timeoutMs: Long = 10_000): SemanticsNode {
        waitUntil(timeoutMs, "\"$text\"") { find(text) != null }
        return find(text)!!
    }

    fun waitGone(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs, "\"$text\" to go") { find(text) == null }

    private fun roots(): List<ViewRootForTest> {
        fun walk(v: View): List<ViewRootForTest> =
            (if (v is ViewRootForTest) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return WindowManagerGlobal.getInstance().windowViews.flatMap(::walk)
    }

    /** Every merged semantics node of every window, dialogs last. */
    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /** The text a node shows: Text, EditableText and ContentDescription joined. */
    fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    /** The first node whose text contains [text]; with [clickable], only enabled clickable ones. */
    fun find(text: String, clickable: Boolean = false): SemanticsNode? = nodes().firstOrNull {
        it.text().contains(text) && (!clickable || (it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Disabled) == null))
    }

    fun click(text: String) {
        waitUntil(what = "clickable \"$text\"") { find(text, clickable = true) != null }
        find(text, clickable = true)!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]th editable field of the screen. */
    fun type(value: String, index: Int = 0) {
        waitUntil(what = "text field $index") { editable().size > index }
        editable()[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private fun editable() = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }

    /** Scrolls the first scrollable node whose text contains [text] (or the first at all) by [dy] pixels. */
    fun scroll(dy: Float = 3000f, text: String = "") {
        nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null && it.text().contains(text) }
            .config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy)
        idle()
    }

    /** Signs in through the app's own form with the code the stand-in issued (and its TOTP code for TOTP_EMAIL). */
    fun signIn(email: String = "user@stand-in.test") {
        if (controller == null) launch()
        waitFor(string(R.string.placeholder_email))
        type(email)
        click(string(R.string.button_continue_with_email))
        waitUntil(what = "the emailed code") { server.codeFor(email) != null }
        waitFor(string(R.string.title_check_your_email))
        type(server.codeFor(email)!!)
        click(string(R.string.button_continue_with_email))
        if (email == TOTP_EMAIL) {
            waitFor(string(R.string.totp_challenge_instruction))
            type(server.totpCodeFor(email)!!)
            click(string(R.string.button_continue_with_email))
        }
        waitUntil(what = "sign-in") { app.container.authSession.isAuthenticated.value }
        idle()
    }
}
