/*
 * Keeps pinned thread ids as one string-set entry in the shared preferences DataStore. Each data
 * emission is mapped to the current set, and writes replace the whole set in a single
 * transactional edit.
 */
package app.perplexity.core.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DataStoreComputerPreferencesRepository(
    context: Context
) : ComputerPreferencesRepository {
    private val dataStore = context.userPreferencesDataStore

    override val pinnedComputerThreadIds: Flow<Set<String>> =
        dataStore.data.map { it[PINNED_COMPUTER_THREAD_IDS].orEmpty() }

    override suspend fun setPinnedComputerThreadIds(ids: Set<String>) {
        // An empty set is stored as an empty value rather than removing the key.
        dataStore.edit { preferences ->
            preferences[PINNED_COMPUTER_THREAD_IDS] = ids
        }
    }

    private companion object {
        val PINNED_COMPUTER_THREAD_IDS = stringSetPreferencesKey("pinned_computer_thread_ids")
    }
}
