/*
 * Holds a serializable answers submission: its endpoint and identifiers, the question-answer
 * pairs, whether it was denied, and an optional JSON result.
 */
package app.perplexity.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * confirm_action_result defaults to null, so data without that key still decodes.
 */
@Serializable
data class RemoteUserQuestionsResult(
    val endpoint: String,
    @SerialName("answer_submission_uuid")
    val answerSubmissionUuid: String,
    @SerialName("context_uuid")
    val contextUuid: String,
    val answers: List<RemoteUserQuestionAnswer>,
    val denied: Boolean,
    @SerialName("confirm_action_result")
    val confirmActionResult: JsonElement? = null,
)
