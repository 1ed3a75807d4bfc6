/*
 * Exposes remote entry creation events as a cold-or-hot Flow defined by implementations.
 */
package app.perplexity.core.network

import kotlinx.coroutines.flow.Flow

interface EntryCreationEventsClient {
    fun events(): Flow<RemoteEntryCreationEvent>
}
