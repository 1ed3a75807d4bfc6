/*
 * Drives the Computer tab through MainActivity: paging and retry, filtering, mode switching, pins
 * kept across a restart, deletes, live updates, attention rows, the credits banner, the composer,
 * task detail, questions and follow-ups. Rows are found by test tags such as computer-thread-<id>.
 * tapIn picks a button by its text and a centre inside a tagged row, so one row can be acted on
 * among many with the same labels. Taps invoke the OnClick action and scrolls the ScrollBy action,
 * each followed by idle. Server settings (seeded threads, paid, stepMillis, failing) are set
 * before the UI step they should affect.
 */
package app.perplexity.computer

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.perplexity.testing.AppTest
import app.perplexity.core.data.TaskMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config

/** The Computer tab driven through MainActivity against the stand-in, on a tall screen. */
@Config(qualifiers = "w411dp-h2000dp")
class ComputerJobsTest : AppTest() {
    /**
     * Null while no node with that tag is composed.
     */
    private fun tagged(tag: String): SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /**
     * Invokes the click action directly, without hit testing, and throws if the node has none.
     * idle lets the UI settle before the next check.
     */
    private fun SemanticsNode.tap() {
        config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Taps the button [text] inside the row tagged [tag]. */
    private fun tapIn(tag: String, text: String) {
        // Bounds are read anew on each call because rows move as the list lays out. A node counts
        // only if its centre lies inside the row.
        fun button() = tagged(tag)?.boundsInRoot?.let { row -> nodes().firstOrNull { it.text() == text && row.contains(it.boundsInRoot.center) } }
        waitUntil(what = "$text in $tag") { button() != null }
        button()!!.tap()
    }

    /** Scrolls the vertical list down until [done]. */
    private fun scrollUntil(what: String, done: () -> Boolean) = waitUntil(20_000, what) {
        // Each failed check scrolls the first vertically scrollable node down 2000 px and returns
        // false, so waitUntil polls again for up to 20 s.
        done() || false.also {
            nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
                ?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, 2000f)
        }
    }

    @Test
    fun listPagesOnEndReachedAndRetriesAfterAnError() {
        // 35 tasks, named Task 01 to Task 35, are more than the first page holds, so reaching the
        // oldest takes another load.
        repeat(35) { server.seedThread("Task %02d".format(it + 1), asi = true) }
        signIn()
        waitFor("Task 35")
        // List loads fail from here on, so reaching the end shows Retry instead of more rows.
        server.failing = "rest/thread/list_ask_threads"
        scrollUntil("Retry") { find("Retry", clickable = true) != null }
        assertNull(find("Task 05"))
        server.failing = null
        click("Retry")
        scrollUntil("the second page") { find("Task 01") != null }
    }

    @Test
    fun filterTasksAndSwitchMode() {
        server.seedThread("Volcano islands", asi = true)
        server.seedThread("Coral reefs", asi = true)
        server.seedThread("Baking bread")
        signIn()
        waitFor("Volcano islands")
        waitFor("Coral reefs")
        // Computer mode lists only the asi threads, so the plain one stays hidden until Standard
        // mode.
        assertNull(find("Baking bread"))
        click("Filter")
        // The lowercase query still matches "Volcano islands".
        type("volcano")
        waitGone("Coral reefs")
        waitFor("Volcano islands")
        click("Close filter")
        waitFor("Coral reefs")
        click("Standard mode")
        waitFor("Baking bread")
        waitGone("Volcano islands")
    }

    @Test
    fun pinIsKeptAcrossARestart() {
        val alpha = server.seedThread("Alpha task", asi = true)
        server.seedThread("Beta task", asi = true)
        signIn()
        waitFor("Beta task")
        tapIn("computer-thread-$alpha", "Pin")
        // Kept in DataStore before the activity goes away.
        fun stored() = runBlocking { app.container.computerPreferencesRepository.pinnedComputerThreadIds.first() }
        waitUntil(what = "the stored pin") { alpha in stored() }
        // Destroys the activity and starts a new one. Unpin on the alpha row then shows the pin
        // was read back from storage.
        controller!!.pause().stop().destroy()
        launch()
        waitFor("Beta task")
        tapIn("computer-thread-$alpha", "Unpin")
        waitUntil(what = "unpinned") { alpha !in stored() }
        tapIn("computer-thread-$alpha", "Pin")
    }

    @Test
    fun deleteIsRestoredWhenRefusedThenRemoved() {
        val old = server.seedThread("Old notes", asi = true)
        server.seedThread("Keep this", asi = true)
        signIn()
        waitFor("Old notes")
        // Only the delete call fails, so the list itself keeps loading.
        server.failing = "rest/thread/delete_thread_by_entry_uuid"
        tapIn("computer-thread-$old", "Delete")
        waitUntil(what = "a message") { texts().any { "503" in it } }
        // The row that went on the tap comes back once the delete is refused.
        waitFor("Old notes")
        server.failing = null
        tapIn("computer-thread-$old", "Delete")
        waitGone("Old notes")
        // Switching away and back reloads the list, so the absent row shows the server removed it.
        click("Standard mode")
        click("Computer mode")
        waitFor("Keep this")
        assertNull(find("Old notes"))
    }

    @Test
    fun liveUpdatesAddNewTasksAndRefreshTheirRows() {
        // paid lets Computer tasks start, and stepMillis slows each step so running states stay
        // visible.
        server.paid = true
        server.stepMillis = 800
        signIn()
        waitFor("No tasks yet")
        // Another device starts a task: the entry_creation_events stream lists it, and the
        // recent_thread_updates stream then brings its answer preview while it runs to the end.
        Thread {
            Thread.sleep(1000)
            // Creates the task through the repository, not the UI, and drains its events on this
            // background thread.
            runBlocking { app.container.computerRepository.createTaskEvents("Map the tide pools", "j16", mode = TaskMode.COMPUTER).toList() }
        }.start()
        waitFor("IN_PROGRESS")
        waitFor("Map the tide pools")
        waitFor("appears 1 time(s)", 20_000)
        // The 20 s timeout leaves room for the slowed steps to run to the end.
        waitFor("COMPLETED", 20_000)
    }

    @Test
    fun attentionThreadsAndCreditsBanner() {
        val waiting = server.seedThread("Plan a garden, ask me first", asi = true)
        signIn()
        waitFor("Needs attention")
        waitUntil(what = "attention row") { tagged("computer-attention-$waiting") != null }
        // The account is not paid yet, so the banner shows. It goes once paid is set and a mode
        // switch reloads.
        waitFor("No Computer credits left")
        server.paid = true
        click("Standard mode")
        waitGone("No Computer credits left")
    }

    @Test
    fun composerCreatesAStandardTaskAndGatesComputerMode() {
        signIn()
        click("New task")
        type("Why is the sky blue")
        click("Start task")
        // Without a paid plan Computer mode refuses to start, while Standard mode runs.
        waitFor("Computer requires an eligible plan")
        click("Standard mode")
        click("Start task")
        // Starting opens the task detail with Follow up, the question and the answer.
        waitFor("Follow up")
        waitFor("Why is the sky blue")
        waitFor("In short:")
    }

    @Test
    fun openATaskShowsPlanStepsAndAnswer() {
        val id = server.seedThread("Compare solar and wind power", asi = true)
        signIn()
        waitUntil(what = "row") { tagged("computer-thread-$id") != null }
        tagged("computer-thread-$id")!!.tap()
        waitFor("Look into solar")
        waitFor("Searching for wind")
        waitFor("In short:")
        // Hide steps collapses the plan, so step texts go away.
        click("Hide steps")
        waitGone("Searching for wind")
    }

    @Test
    fun provisionalTaskFollowsTheReconnectStreamToItsAnswer() {
        server.paid = true
        server.stepMillis = 800
        signIn()
        click("New task")
        type("Map the tide pools")
        // The thread can't be loaded, so the detail shows the entry the ask stream cached and the
        // reconnect stream's steps and final answer.
        server.failing = "rest/thread/"
        click("Start task")
        // These steps come from the reconnect stream while the answer is still pending.
        waitFor("Searching for tide")
        assertNull(find("In short:"))
        waitFor("Receiving live updates")
        waitFor("In short:", 20_000)
        waitFor("Writing the answer")
    }

    @Test
    fun answerQuestionsWithContinueAndDeny() {
        server.paid = true
        val first = server.seedThread("Plan a garden, ask me first", asi = true)
        val second = server.seedThread("Plan a party, ask me first", asi = true)
        signIn()
        waitUntil(what = "rows") { tagged("computer-thread-$first") != null }
        tagged("computer-thread-$first")!!.tap()
        click("Garden")
        click("Detailed")
        // Continue sends both chosen options, and the answer echoes them.
        tagged("computer-question-continue")!!.tap()
        waitFor("Focus chosen: Garden, Detailed", 20_000)
        click("Back")
        waitUntil(what = "rows") { tagged("computer-thread-$second") != null }
        tagged("computer-thread-$second")!!.tap()
        waitUntil(what = "Deny") { tagged("computer-question-deny") != null }
        // Deny answers with no choice, which the answer reports as none.
        tagged("computer-question-deny")!!.tap()
        waitFor("Focus chosen: none", 20_000)
    }

    @Test
    fun followUpWithTextAndWithASuggestedChoice() {
        server.paid = true
        val id = server.seedThread("Explain volcano formation", asi = true)
        signIn()
        waitUntil(what = "row") { tagged("computer-thread-$id") != null }
        tagged("computer-thread-$id")!!.tap()
        waitFor("What is the history of volcano?")
        type("Focus on Iceland")
        // Only the ask stream fails, so the follow-up shows an error and offers Retry.
        server.failing = "rest/sse/perplexity_ask"
        click("Send")
        waitUntil(what = "the follow-up's error") { texts().any { "503" in it } }
        server.failing = null
        click("Retry") // sends the text again as a follow-up of this task
        waitFor("(focus, iceland)") // the answer: the typed text alone is in the field already
        waitFor("Explain volcano formation")
        // Two entries, the task and the retried follow-up, show the failed send added none.
        assertEquals(2, runBlocking { app.container.computerRepository.loadThread(id).getOrThrow().entries.size })
        scrollUntil("the choices") { find("What is the history of volcano?", clickable = true) != null }
        click("What is the history of volcano?")
        // A suggested choice starts a new task: the original title goes, and the choice text is
        // shown.
        waitUntil(what = "the new task") { find("Explain volcano formation") == null && find("What is the history of volcano?") != null }
    }
}
