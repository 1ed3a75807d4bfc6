/*
 * Models the three outcomes of handling a reconnect stream message: emit an event, end, or ignore.
 */
package app.perplexity.core.network

internal sealed interface ThreadReconnectSseAction {
    data class Emit(val event: RemoteThreadReconnectEvent) : ThreadReconnectSseAction
    data object End : ThreadReconnectSseAction
    data object Ignore : ThreadReconnectSseAction
}
