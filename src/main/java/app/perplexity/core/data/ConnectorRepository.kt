package app.perplexity.core.data

/**
 * Failures are reported as Result values rather than plain return values.
 */
interface ConnectorRepository {
    /** Every available connector with its current connection state. */
    suspend fun loadConnectors(): Result<List<ConnectorInfo>>

    /**
     * Starts connecting [id].
     */
    suspend fun beginConnect(id: String): Result<String>
}
