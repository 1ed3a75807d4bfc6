package app.perplexity.shell

import android.os.SystemClock
import app.perplexity.computer.demo.R
import app.perplexity.core.auth.SecurePersistentAuthSession
import app.perplexity.testing.AppTest
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock

class TmpShellDebugTest : AppTest() {
    @Test
    fun dbg() {
        server.stop(); server = stubs.StandInServer(log = { println("DBG $it") }).start(); System.setProperty("api.baseUrl", server.url)
        val t = ShellJobsTest().let { it.server = server; it.issuedTokenX("u@x.y") }
        SecurePersistentAuthSession(app).acceptToken(t)
        ShadowSystemClock.advanceBy(Duration.ofHours(21))
        println("DBG t1=${SystemClock.elapsedRealtimeNanos()}")
        server.hold = CountDownLatch(1)
        launch()
        println("DBG snap=${app.container.authSession.snapshot()} ${SystemClock.elapsedRealtimeNanos()}")
        waitFor(string(R.string.bootstrap_checking_auth_title))
        server.hold!!.countDown()
        waitFor("Subscription")
        println("DBG snap=${app.container.authSession.snapshot()} same=${t == app.container.authSession.token.value}")
        println("DBG outcome=" + runBlocking { app.container.authCoordinator.refreshIfStale() })
    }
}
