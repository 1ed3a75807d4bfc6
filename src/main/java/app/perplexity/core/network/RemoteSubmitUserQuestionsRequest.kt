package app.perplexity.core.network

import kotlinx.serialization.Serializable

/** The envelope for the submit-user-questions request, wrapping its [result]. */
@Serializable
data class RemoteSubmitUserQuestionsRequest(
    val result: RemoteUserQuestionsResult,
)
