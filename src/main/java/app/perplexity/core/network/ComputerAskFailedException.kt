/*
 * An IllegalStateException that also carries a string error code for callers.
 */
package app.perplexity.core.network

class ComputerAskFailedException(
    val errorCode: String,
    message: String,
) : IllegalStateException(message)
