/*
 * Holds one question paired with its answer, as serialized over the network.
 */
package app.perplexity.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteUserQuestionAnswer(
    val question: String,
    val answer: String,
)
