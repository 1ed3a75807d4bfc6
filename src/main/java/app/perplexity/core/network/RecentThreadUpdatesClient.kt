/*
 * Exposes recent thread updates as a stream that callers collect over time.
 */
package app.perplexity.core.network

import kotlinx.coroutines.flow.Flow

interface RecentThreadUpdatesClient {
    fun updates(): Flow<RemoteThreadRecentUpdate>
}
