package app.perplexity.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Throws only when the flow is collected, not when this is called.
 */
internal fun computerClientUnavailable(): Flow<ComputerTaskCreationUpdate> = flow {
    throw IllegalStateException("Computer ask client unavailable")
}
