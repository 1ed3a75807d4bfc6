package app.perplexity.core.network

import kotlinx.coroutines.flow.Flow

interface ThreadReconnectClient {
    /**
     * Streams reconnect events for the thread identified by backendUuid.
     */
    fun reconnect(backendUuid: String): Flow<RemoteThreadReconnectEvent>
}
