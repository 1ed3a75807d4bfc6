package app.perplexity.core.network

import kotlinx.coroutines.flow.Flow

interface SearchAskClient {
    /**
     * One request yields a Flow of events rather than one response.
     */
    fun ask(request: SearchAskRequest): Flow<RemoteSearchAskEvent>
}
