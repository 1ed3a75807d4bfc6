/*
 * Process-wide entry point that forwards every call to one default NetworkStack. All APIs and
 * streaming clients built here therefore share one OkHttp client and one Retrofit instance, though
 * each create call returns a new object.
 */
package app.perplexity.core.network

object NetworkFactory {
    /**
     * Built on first use with default arguments: no auth headers, no authenticator and an empty
     * device id.
     */
    private val defaultStack: NetworkStack by lazy { NetworkStack() }

    fun create(): PerplexityApi {
        return defaultStack.createApi()
    }

    fun <T> create(service: Class<T>): T {
        return defaultStack.create(service)
    }

    fun createRecentThreadUpdatesClient(): RecentThreadUpdatesClient {
        return defaultStack.createRecentThreadUpdatesClient()
    }

    fun createThreadReconnectClient(): ThreadReconnectClient {
        return defaultStack.createThreadReconnectClient()
    }

    fun createComputerAskClient(): ComputerAskClient {
        return defaultStack.createComputerAskClient()
    }

    fun createSearchAskClient(): SearchAskClient {
        return defaultStack.createSearchAskClient()
    }

    fun createEntryCreationEventsClient(): EntryCreationEventsClient {
        return defaultStack.createEntryCreationEventsClient()
    }
}
