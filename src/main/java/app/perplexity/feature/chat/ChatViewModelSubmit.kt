/*
 * Ends a failed submit: clears submitting, shows the error with a fallback text, and stops the
 * assistant message streaming.
 */
package app.perplexity.feature.chat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal fun ChatViewModel.handleSubmitError(error: Throwable, assistantId: String) {
    // Cancellation leaves state untouched.
    if (error is CancellationException) return
    mutableState.update {
        it.copy(
            submitting = false,
            error = error.message ?: "Chat request failed",
            messages = it.messages.map { message ->
                if (message.id == assistantId) message.copy(streaming = false) else message
            },
        )
    }
}
