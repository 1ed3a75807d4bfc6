/*
 * Defines a contract for observing and replacing the set of pinned thread ids, and declares the
 * shared preferences DataStore that the implementation reads and writes.
 */
package app.perplexity.core.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow

interface ComputerPreferencesRepository {
    val pinnedComputerThreadIds: Flow<Set<String>>
    suspend fun setPinnedComputerThreadIds(ids: Set<String>)
}

/**
 * The top-level extension delegate gives every caller the same DataStore instance for this file
 * name.
 */
internal val Context.userPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")
