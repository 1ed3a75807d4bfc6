package app.perplexity.feature.computer

import app.perplexity.core.data.ComputerThreadEntry
import app.perplexity.core.data.ComputerUserQuestions

/**
 * Only threadId is required, so a new state starts loading with no entries, error or pending
 * question. All fields are val, so each change needs a new instance, e.g. via copy(), and
 * data-class equality compares every field.
 */
data class ComputerTaskDetailState(
    val threadId: String,
    val loading: Boolean = true,
    val entries: List<ComputerThreadEntry> = emptyList(),
    val hasNextPage: Boolean = false,
    val nextCursor: String? = null,
    val error: String? = null,
    val realtimeConnected: Boolean = false,
    /** Credits consumed by this task. */
    val creditsUsed: String? = null,
    /** Elapsed time string. */
    val workedFor: String? = null,
    val reconnecting: Boolean = false,
    /** The reconnect stream failed while entries were shown. */
    val reconnectFailed: Boolean = false,
    // Feedback input
    val feedbackInput: String = "",
    val feedbackSubmitting: Boolean = false,
    val pendingChoices: List<ComputerFeedbackChoice> = emptyList(),
    /** Last choice whose submission failed, or null. */
    val failedFeedback: ComputerFeedbackChoice? = null,
    // Pending question state
    val pendingQuestion: ComputerUserQuestions? = null,
    val submittedQuestionKey: String? = null,
    val continuationThreadId: String? = null,
    /** Question key -> set of selected option indices. */
    val selectedQuestionOptions: Map<String, Set<Int>> = emptyMap(),
    /** Question key -> free-text value typed for that question. */
    val questionFreeText: Map<String, String> = emptyMap(),
    /** Key of the free-text field that is currently active, or null. */
    val activeFreeTextField: String? = null,
)
