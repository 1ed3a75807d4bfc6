/*
 * Drives the chat tab end to end through the UI helpers of AppTest, then checks what the server
 * recorded through the app container's computerRepository. Each test signs in and opens Chat
 * through openChat, then asks questions with ask, which types into the composer and presses Send.
 * chatThreads and entriesOf read back the thread list and a thread's entry count. That lets a test
 * tell whether a question started a new thread or continued an open one. Server settings such as
 * chunkMillis, seedThread and failing are set before the UI step they should shape.
 */
package app.perplexity.chat

import app.perplexity.computer.demo.R
import app.perplexity.core.data.TaskMode
import app.perplexity.testing.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config

/** The chat screen, its library and spaces, driven from MainActivity against the stand-in. */
@Config(qualifiers = "w411dp-h1600dp") // tall enough that the lists' rows are all laid out
class ChatJobsTest : AppTest() {
    /**
     * Returns only after the "Ask anything" text is shown, so later steps act on the chat screen
     * rather than on the screen sign-in left open.
     */
    private fun openChat() {
        signIn()
        click("Chat")
        waitFor("Ask anything")
    }

    private fun ask(query: String) {
        type(query)
        click("Send")
    }

    /**
     * Reads the first 50 STANDARD-mode threads. getOrThrow makes a failed load fail the test
     * instead of looking like an empty list.
     */
    private fun chatThreads() = runBlocking { app.container.computerRepository.loadThreads(0, 50, null, TaskMode.STANDARD).getOrThrow().threads }

    /** How many entries the server holds for the chat thread that began with [query]. */
    private fun entriesOf(query: String) = chatThreads().single { it.query == query }.let { thread ->
        runBlocking { app.container.computerRepository.loadThread(thread.uuid).getOrThrow().entries.size }
    }

    /**
     * Chats and creates a space as one user, signs out from the menu, then signs in with another
     * address. The test then checks that no open space, no past thread and no thread to continue
     * carries over.
     */
    @Test
    fun signOutFromTheChatMenuLeavesNothingForTheNextUser() {
        openChat()
        ask("How do volcanoes form islands?")
        waitFor("In short:")
        click("Library")
        click("Projects")
        click("New space")
        type("Trip plans")
        click("Create")
        waitFor("Close space")
        click("Menu")
        click("Sign out")
        // The placeholder email shows that the sign-in screen is back. The absent
        // expired-authentication error shows the sign-out was not reported as a session failure.
        waitFor(string(R.string.placeholder_email))
        assertNull(find(string(R.string.error_message_authentication_expired)))
        assertEquals(false, app.container.authSession.isAuthenticated.value)
        signIn("other@stand-in.test")
        click("Chat")
        waitFor("New space")
        // Close space appeared once the first user's space was created, so its absence shows no
        // space is open for the new user.
        assertNull(find("Close space"))
        click("Library")
        // Library toggles: this second press returns to the composer.
        waitFor("Ask anything")
        assertNull(find("How do volcanoes form islands?"))
        // The next question starts a thread of its own.
        ask("Tell me about glaciers")
        waitFor("In short:")
        // Exactly one glaciers thread shows the question was not appended to the first user's
        // volcano thread.
        assertEquals(1, chatThreads().count { it.query == "Tell me about glaciers" })
    }

    @Test
    fun askFollowUpCancelAndNewThread() {
        openChat()
        ask("How do volcanoes form islands?")
        waitFor("In short:")
        waitFor("Volcanoes overview")
        // A suggested follow-up is sent as the next question of the open thread.
        click("What is the history of volcanoes?")
        // One "In short:" per answer, so 2 means the follow-up's answer sits below the first.
        waitUntil(what = "the follow-up's answer") { texts().count { it.contains("In short:") } == 2 }
        // The follow-up continued the same thread on the server.
        assertEquals(2, entriesOf("How do volcanoes form islands?"))
        server.chunkMillis = 600 // the answer streams for 1.2 s, so Cancel comes while it streams
        ask("Tell me about glaciers")
        click("Cancel")
        waitFor("Send")
        // Sleeps past the 1.2 s the answer would have taken, then idles. A stream that kept
        // running after Cancel would by now have shown Glaciers.
        Thread.sleep(1_500)
        idle()
        assertNull(find("Glaciers"))
        click("New thread")
        // New thread clears the conversation, so the first question's text goes away.
        waitGone("How do volcanoes form islands?")
        assertNull(find("Tell me about glaciers"))
        // A new thread while an answer streams stops it; the next question starts a thread of its own.
        ask("Tell me about deserts")
        click("New thread")
        ask("Tell me about rivers")
        waitFor("In short:")
        assertEquals(1, chatThreads().count { it.query == "Tell me about rivers" })
        // So does opening a past thread; the next question continues the opened one.
        ask("Tell me about lakes")
        click("Library")
        click("Chats")
        click("How do volcanoes form islands?")
        waitFor("Ask anything")
        ask("Tell me about its lava")
        // The volcano thread now holds 4 entries: the first question, its follow-up, the glaciers
        // question sent into it before Cancel, and the lava question.
        waitUntil(what = "the lava answer") { texts().count { it.contains("In short:") } == 4 }
        assertEquals(4, entriesOf("How do volcanoes form islands?"))
    }

    @Test
    fun pickAModel() {
        openChat()
        click("Model: Best")
        waitFor("Reasoning")
        // ● marks the selected model and ○ each other one, in the order Best, Fast, Reasoning.
        assertEquals(listOf("● Best", "○ Fast", "○ Reasoning"), texts().filter { it.startsWith("● ") || it.startsWith("○ ") })
        click("Fast")
        waitFor("Model: Fast")
        ask("Rainfall in deserts")
        waitFor("In short:")
        // The server-side thread carries the API name of the model picked in the UI.
        assertEquals("fast_model", chatThreads().single { it.query == "Rainfall in deserts" }.displayModelApiName)
    }

    @Test
    fun threadLibrary() {
        server.seedThread("Build a budget sheet", asi = true)
        server.seedThread("Ocean tides explained")
        openChat()
        click("Library")
        // Library opens on the Tasks list, which shows the asi thread and not the plain one.
        waitFor("Build a budget sheet")
        assertNull(find("Ocean tides explained"))
        click("Chats")
        waitFor("Ocean tides explained")
        assertNull(find("Build a budget sheet"))
        server.seedThread("Fresh notes on glaciers")
        click("Refresh")
        waitFor("Fresh notes on glaciers")
        // Requests under rest/thread/ fail while this is set, and the delete's error message then
        // includes 503.
        server.failing = "rest/thread/"
        click("Delete") // the newest row comes first
        waitUntil(what = "the delete's error") { texts().any { "503" in it } }
        server.failing = null
        click("Delete")
        waitGone("Fresh notes on glaciers")
        // Refresh reloads from the server, so the thread's absence shows the delete reached the
        // server and did not just drop a row.
        click("Refresh")
        waitFor("Ocean tides explained")
        assertNull(find("Fresh notes on glaciers"))
        click("Ocean tides explained")
        waitFor("Ask anything")
        waitFor("In short:")
        // Deleting the open thread leaves nothing to continue: the next question starts a new one.
        click("Library")
        // Ocean tides explained is the only Chats row left, so this Delete removes the thread that
        // is open.
        click("Delete")
        waitGone("Ocean tides explained")
        click("Library")
        ask("Tell me about rivers")
        waitFor("In short:")
        assertEquals(1, chatThreads().count { it.query == "Tell me about rivers" })
        click("Library")
        click("Tasks")
        click("Build a budget sheet")
        // Opening a Tasks row leaves the chat: the composer hint goes away and the task's title is
        // shown instead.
        waitGone("Ask anything")
        waitFor("Build a budget sheet")
    }

    @Test
    fun spaces() {
        openChat()
        click("Library")
        click("Projects")
        // The space title is prefixed with the emoji decoded from its stored code.
        waitFor("\uD83D\uDCDA Reading list")
        click("Reading list")
        waitFor("What makes ocean currents move?")
        click("Close space")
        click("New space")
        type("Trip plans")
        click("Create")
        // A new space shows the same default emoji that decodeEmoji returns for an empty or
        // non-numeric code.
        waitFor("\uD83D\uDCC1 Trip plans")
        click("Threads")
        // A fresh space shares none of Reading list's threads or files.
        assertNull(find("What makes ocean currents move?"))
        click("Files")
        assertNull(find("Currents primer"))
        // Deleting the open space returns to the space list, where it is no longer shown.
        click("Delete space")
        waitFor("New space")
        waitGone("Trip plans")
        click("Reading list")
        waitFor("What makes ocean currents move?")
        click("Files")
        waitFor("Currents primer")
        click("Skills")
        waitFor("Space Summary")
        click("Connectors")
        waitFor("Gmail")
        click("Overview")
        // Overview sums the space up, and Reading list holds 2 threads and 2 pages.
        waitFor("2 threads · 2 pages")
        click("Close space")
        waitFor("New space")
        click("Reading list")
        click("Threads")
        // A thread opened from inside a space loads into the chat with its answer.
        click("How do batteries store energy?")
        waitFor("Ask anything")
        waitFor("In short:")
    }
}
