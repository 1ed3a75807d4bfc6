/*
 * Drives the tab-bar screens through the Compose semantics tree after signing in against the test
 * server that AppTest provides. Nodes are found by their text and run through their click or
 * scroll actions, with an idle after each action. Links that leave the app are read back from the
 * Robolectric shadow's queue of started activities. A test sets server.failing to a path to show
 * an error state, then clears it to retry.
 */
package app.perplexity.screens

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.perplexity.core.system.SystemCapability
import app.perplexity.feature.system.SystemCapabilitiesViewModel
import app.perplexity.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The screens of the tab bar, signed in against the stand-in. */
class ScreensTest : AppTest() {
    @Test
    fun discoverShowsTopicsAndStoriesPagesOnAndOpensAStory() {
        open("Discover")
        waitFor("Technology")
        waitFor("Batteries that charge in minutes")
        // The "加载更多" button fetches the second page.
        click("加载更多")
        waitGone("加载更多") // the second page ends the feed
        scrollList()
        click("Street names and their stories")
        // browsed() takes the story's intent off the started-activity queue.
        assertEquals("https://www.example.org/stories/s12", browsed())
    }

    @Test
    fun artifactsListAndNextPageAskedAgainAfterAFailure() {
        open("Artifacts")
        waitFor("Battery survey")
        // The next-page request fails and the screen shows "503".
        server.failing = "rest/assets"
        click("加载更多")
        waitFor("503")
        server.failing = null
        click("Retry")
        // A successful retry removes both the Retry button and the paging button.
        waitGone("Retry")
        waitGone("加载更多")
        scrollList()
        waitFor("Podcast draft")
        scrollList(-10_000f)
        // Scrolling back to the top still finds the first page's row.
        waitFor("Battery survey") // the next page is added below the first
    }

    @Test
    fun skillsListCreateNewSkillAndTheirLinks() {
        open("Skills")
        click("PubMed Database")
        // Only the host of the opened link is compared.
        assertEquals("pubmed.ncbi.nlm.nih.gov", Uri.parse(browsed()).host)
        scrollList()
        click("Create New Skill")
        assertTrue(browsed()!!.endsWith("/computer/skills"))
    }

    @Test
    fun connectorsRetryConnectInTheBrowserAndReloadOnReturn() {
        // The first load fails, so the screen opens on Retry.
        server.failing = "rest/sources"
        open("Connectors")
        waitFor("Retry")
        server.failing = null
        click("Retry")
        waitFor("Gmail")
        scrollList()
        waitFor("Jira")
        assertNull(find("Toolbox CRM")) // only preferred names are listed
        scrollList(-10_000f)
        tap("Connect") // with no browser installed the screen says so
        waitFor("No browser is available to open this connector")
        // Registers an activity that handles VIEW for https, so the next Connect can resolve to a
        // browser.
        shadowOf(app.packageManager).apply {
            val browser = ComponentName("stand.in.browser", "stand.in.browser.Browser")
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        tap("Connect") // Gmail, the first preferred name
        // Waits until the screen has started the intent before reading it.
        waitUntil(what = "the browser") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("https://connect.stand-in.invalid/authorize/gmail", browsed())
        // Pausing and resuming stands for returning from the browser, which makes the screen
        // reload the connectors.
        controller!!.pause().resume()
        waitUntil(what = "Gmail connected") { nodes().count { it.text() == "Connected" } == 2 } // the chip and Gmail's row
    }

    @Test
    fun systemCapabilitiesOpensWithItsProbeAndCloses() {
        open("System")
        waitFor("Search and play media")
        // The view model already exists for the activity, so the provider returns it; the empty
        // factory is never asked to create one.
        val viewModel = ViewModelProvider(activity, object : ViewModelProvider.Factory {})[SystemCapabilitiesViewModel::class.java]
        // One report per capability, in the enum's order.
        assertEquals(SystemCapability.entries, viewModel.reports.value.map { it.capability })
        click("Close")
        assertTrue("Computer" in selectedTabs())
    }

    @Test
    fun assistantOnboardingPagesAndClose() {
        open("Assistant")
        waitFor("Introducing")
        click("Next")
        waitFor("Get help with anything on your screen")
        click("Next")
        waitFor("Stay on top of your day")
        click("Get started")
        assertTrue("Computer" in selectedTabs())
    }

    /**
     * Signs in, opens the tab and checks that the tab shows as selected.
     */
    private fun open(tab: String) {
        signIn()
        tap(tab)
        assertTrue(tab in selectedTabs())
    }

    /** Clicks the node whose whole text is [text] (a tab or button, not a longer label). */
    private fun tap(text: String) {
        // Waits first because the node may not be composed yet, then clicks with the same match. A
        // node whose text merely contains [text] doesn't count.
        waitUntil(what = "\"$text\"") { nodes().any { it.text() == text && it.config.getOrNull(SemanticsActions.OnClick) != null } }
        nodes().first { it.text() == text && it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        // Idles so the click's effects are settled before the next step.
        idle()
    }

    /**
     * The text of every node marked selected, which is how the open tab is checked.
     */
    private fun selectedTabs() = nodes().filter { it.config.getOrNull(SemanticsProperties.Selected) == true }.map { it.text() }

    /** Scrolls the screen's list to its end (or back to its start). */
    private fun scrollList(dy: Float = 10_000f) {
        // Takes the first node with a vertical scroll range as the list; 10 000 pixels reaches
        // either end.
        nodes().first { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy)
        idle()
    }

    /** The link of the browser intent the screen started, if any. */
    private fun browsed(): String? = shadowOf(activity).nextStartedActivity?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.dataString
}
