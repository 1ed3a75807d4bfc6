/*
 * Tests the Computer thread list state: paging, failure, retry, merging and optimistic removal in
 * ComputerThreadHistoryStore, and the filter debounce and pins in ComputerViewModel. Both run
 * against Threads, an in-memory repository that slices a mutable list by offset and records every
 * search term. Any member it doesn't override goes to a proxy that throws. The store test calls
 * suspend functions under runBlocking and reads state.value after each call. The view model test
 * moves the main Looper's clock by hand, so debounce timing is checked to the millisecond.
 */
package app.perplexity.computer

import android.os.Looper
import app.perplexity.core.auth.AuthSession
import app.perplexity.core.auth.AuthSessionSnapshot
import app.perplexity.core.data.BillingCreditsInfo
import app.perplexity.core.data.ComputerRepository
import app.perplexity.core.data.ComputerThreadHistoryKey
import app.perplexity.core.data.ComputerThreadHistoryStore
import app.perplexity.core.data.ComputerThreadInfo
import app.perplexity.core.data.ComputerThreadPage
import app.perplexity.core.data.ComputerThreadPagePhase
import app.perplexity.core.data.TaskMode
import app.perplexity.core.preferences.ComputerPreferencesRepository
import app.perplexity.feature.computer.ComputerIntent
import app.perplexity.feature.computer.ComputerViewModel
import app.perplexity.testing.TestApp
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** ComputerThreadHistoryStore's paging and optimistic removal, ComputerViewModel's filter and pins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class ComputerStateTest {
    /** Serves [threads] by offset and records each search term; fails while [failing]. */
    private class Threads(vararg titles: String) : ComputerRepository by unused() {
        /**
         * Each title becomes the row's uuid, among other fields, so a listed uuid equals its
         * title. The list is mutable so a test can add or remove rows between loads.
         */
        val threads = titles.map { ComputerThreadInfo(it, "ctx-$it", "rw", it, it, "", "", "", "", 0L) }.toMutableList()
        /**
         * One entry is recorded per loadThreads call, failing ones included, so its size counts
         * requests; null means no filter.
         */
        val searches = mutableListOf<String?>()
        var failing = false

        /**
         * Ignores the search term and mode. With five rows and a limit of 2: offset 2 gives t2,t3
         * with more left (4 < 5); offset 4 gives t4 and none left (6 < 5 is false).
         */
        override suspend fun loadThreads(offset: Int, limit: Int, searchTerm: String?, mode: TaskMode): Result<ComputerThreadPage> {
            searches += searchTerm
            if (failing) return Result.failure(IllegalStateException("offline"))
            return Result.success(ComputerThreadPage(threads.drop(offset).take(limit), offset + limit < threads.size))
        }

        /**
         * Fixed, empty answers keep these members from reaching the throwing delegate.
         */
        override suspend fun loadBillingCredits() = Result.success(BillingCreditsInfo(100.0, null, null, null))
        override suspend fun loadAttentionThreads() = Result.success(emptyList<ComputerThreadInfo>())
        override fun observeRecentUpdates() = emptyFlow<Nothing>()
        override fun observeEntryCreations() = emptyFlow<Nothing>()
    }

    /**
     * The store and titles() both read this one COMPUTER-mode page.
     */
    private val key = ComputerThreadHistoryKey.of(TaskMode.COMPUTER)

    /**
     * Reads the uuids listed for key in the store's current state.
     */
    private fun ComputerThreadHistoryStore.titles() = state.value.page(key).threads.map { it.uuid }

    @Test
    fun historyStorePagesRetriesMergesAndRestoresRemovedThreads() = runBlocking {
        val repository = Threads("t0", "t1", "t2", "t3", "t4")
        // With a page size of 2, each load asks for two rows.
        val store = ComputerThreadHistoryStore(repository, pageSize = 2)
        // The generation set here is checked later when a removal is restored.
        store.setAuthGeneration(1)
        store.refresh(key)
        store.loadNext(key)
        // refresh loads t0,t1 and loadNext appends t2,t3.
        assertEquals(listOf("t0", "t1", "t2", "t3"), store.titles())
        repository.failing = true
        store.loadNext(key)
        // The failed load records FAILED, with the exception's message as its error.
        assertEquals(ComputerThreadPagePhase.FAILED to "offline", store.state.value.page(key).let { it.phase to it.error })
        repository.failing = false
        store.retry(key)
        // retry repeats the failed load at offset 4; it gets t4 and no more remain, so the page
        // becomes EXHAUSTED.
        assertEquals(listOf("t0", "t1", "t2", "t3", "t4"), store.titles())
        assertEquals(ComputerThreadPagePhase.EXHAUSTED, store.state.value.page(key).phase)
        val calls = repository.searches.size
        store.loadNext(key)
        // Once exhausted, loadNext makes no repository call.
        assertEquals(calls, repository.searches.size)

        // A new task merges into page zero ahead of the rows already listed.
        repository.threads.add(0, repository.threads[0].copy(uuid = "new"))
        // Page zero is fetched again as new,t0; "new" goes ahead and the rows already listed
        // follow without duplicates.
        store.mergePageZero(key)
        assertEquals(listOf("new", "t0", "t1", "t2", "t3", "t4"), store.titles())

        // A removed thread stays out of reloads until it is restored at its old place, once.
        val removed = store.removeOptimistically("t1")!!
        assertNull(store.removeOptimistically("missing"))
        // refresh drops back to the first two rows, new and t0, and the removed t1 is not among
        // them.
        store.refresh(key)
        assertEquals(listOf("new", "t0"), store.titles())
        store.restore(removed)
        // The second restore of the same handle changes nothing.
        store.restore(removed)
        assertEquals(listOf("new", "t0", "t1"), store.titles())
        // A removal from before a sign-in change is never restored.
        val stale = store.removeOptimistically("t0")!!
        repository.threads.removeAll { it.uuid == "t0" }
        // The stale removal was taken under generation 1; after the change to 2 and a reload of
        // new,t1, it is ignored.
        store.setAuthGeneration(2)
        store.refresh(key)
        store.restore(stale)
        assertEquals(listOf("new", "t1"), store.titles())
    }

    @Test
    fun viewModelDebouncesTheFilterAndPersistsPins() {
        val repository = Threads("a", "b")
        // The setter writes the same flow the view model observes, so stored pins and read pins
        // are one value.
        val pins = MutableStateFlow(emptySet<String>())
        val preferences = object : ComputerPreferencesRepository {
            override val pinnedComputerThreadIds = pins
            override suspend fun setPinnedComputerThreadIds(ids: Set<String>) { pins.value = ids }
        }
        val session = object : AuthSession {
            override val token = MutableStateFlow<String?>("token")
            override val cookie = MutableStateFlow<String?>(null)
            override val isAuthenticated = MutableStateFlow(true)
            override fun snapshot() = AuthSessionSnapshot("token", 1)
        }
        // The store uses its default page size here.
        val model = ComputerViewModel(repository, ComputerThreadHistoryStore(repository), preferences, session)
        // idleFor moves the main Looper's clock forward and runs the tasks that become due.
        fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        advance(10)
        // Creating the view model loads the list once, with no filter.
        assertEquals(listOf(null), repository.searches)
        assertEquals(listOf("a", "b"), model.state.value.threads.map { it.uuid })

        model.dispatch(ComputerIntent.SetFilterMode(true))
        model.dispatch(ComputerIntent.SetFilterText("v"))
        advance(200)
        // This change comes 200 ms after "v" and restarts the wait, so "v" is never searched.
        model.dispatch(ComputerIntent.SetFilterText("vo "))
        advance(250)
        // 250 ms after the last change there is still no search.
        assertEquals(listOf(null), repository.searches)
        advance(100)
        // By 350 ms it has run once, with the trailing space trimmed: "vo ".
        assertEquals(listOf(null, "vo"), repository.searches)
        // Closing the filter clears the text and reloads at once.
        model.dispatch(ComputerIntent.SetFilterMode(false))
        // Closing needs no debounce; 10 ms is enough for a reload with no filter.
        advance(10)
        assertEquals(listOf(null, "vo", null), repository.searches)
        assertEquals("", model.state.value.filterText)

        model.dispatch(ComputerIntent.TogglePinned("a"))
        // Two toggles in a row both reach storage, so the second builds on the first.
        model.dispatch(ComputerIntent.TogglePinned("b"))
        advance(10)
        assertEquals(setOf("a", "b"), pins.value)
        model.dispatch(ComputerIntent.TogglePinned("a"))
        advance(10)
        // Toggling "a" again takes it out of the set.
        assertEquals(setOf("b"), pins.value)
        // Pins stored elsewhere reach the list.
        pins.value = setOf("a")
        // A write made directly to the stored flow shows up in state.pinnedThreadIds.
        advance(10)
        assertEquals(setOf("a"), model.state.value.pinnedThreadIds)
    }
}

/** A repository whose members the tests above don't reach. */
private fun unused(): ComputerRepository = java.lang.reflect.Proxy.newProxyInstance(
    ComputerRepository::class.java.classLoader, arrayOf(ComputerRepository::class.java),
) { _, method, _ -> throw UnsupportedOperationException(method.name) } as ComputerRepository
