/*
 * Adapts the connector API to ConnectorRepository, returning failures as a failed Result instead
 * of throwing.
 */
package app.perplexity.core.data

import app.perplexity.core.network.ConnectorApi

class NetworkConnectorRepository(
    private val api: ConnectorApi,
) : ConnectorRepository {
    override suspend fun loadConnectors(): Result<List<ConnectorInfo>> {
        return runCatching {
            // A source counts as connected when its userConnections list has any entry; an empty
            // list gives false.
            api.listConnectors().sources.map { source ->
                ConnectorInfo(
                    id = source.id,
                    name = source.displayName,
                    description = source.description,
                    iconUrl = source.iconUrl,
                    connected = source.userConnections.isNotEmpty(),
                    popular = source.isPopular,
                )
            }
        }
    }

    override suspend fun beginConnect(id: String): Result<String> {
        return runCatching {
            // Only the redirect URL from the connect reply is returned to the caller.
            api.connect(id).redirectUrl
        }
    }
}
