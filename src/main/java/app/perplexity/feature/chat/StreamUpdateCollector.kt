/*
 * Applies each streamed chat update to the assistant message with the given id and sets
 * follow-ups, the submitting flag and the active thread, which is kept when the update lacks a
 * capability.
 */
package app.perplexity.feature.chat

import app.perplexity.core.data.ChatStreamUpdate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StreamUpdateCollector(
    private val lastUpdate: Ref.ObjectRef<ChatStreamUpdate?>,
    private val viewModel: ChatViewModel,
    private val assistantId: String,
) : FlowCollector<ChatStreamUpdate> {
    override suspend fun emit(value: ChatStreamUpdate) {
        // Kept in the shared reference so its holder can see the newest update.
        lastUpdate.element = value
        // Only a non-null capability replaces the stored one.
        value.capability?.let { viewModel.capability = it }
        // A completed stream with a blank answer stays pending while the
        // server copy of the thread is awaited.
        val completedWithoutVisibleAnswer =
            value.complete && value.answer.isBlank() &&
                viewModel.threadRepository != null && value.capability != null
        // For example, a complete update with a blank answer, a repository and a capability keeps
        // streaming and submitting true.
        viewModel.mutableState.update {
            it.copy(
                messages = it.messages.map { message ->
                    if (message.id != assistantId) message
                    else message.copy(
                        text = value.answer,
                        sources = value.sources,
                        streaming = !value.complete || completedWithoutVisibleAnswer,
                    )
                },
                followUps = value.followUps,
                submitting = !value.complete || completedWithoutVisibleAnswer,
                activeThreadId = value.capability?.backendUuid ?: it.activeThreadId,
            )
        }
        // History is refetched once the stream reports complete.
        if (value.complete) viewModel.refreshHistory()
    }
}
