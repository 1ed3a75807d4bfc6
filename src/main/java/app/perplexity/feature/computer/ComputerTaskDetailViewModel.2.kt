package app.perplexity.feature.computer

import app.perplexity.core.data.ComputerRelatedQuery
import app.perplexity.core.data.ComputerThreadEntry
import app.perplexity.core.data.ComputerWorkflowPayloadKind

fun computerFeedbackChoices(entries: List<ComputerThreadEntry>): List<ComputerFeedbackChoice> {
    // Newest entries first, so their suggestions survive the dedupe and four-item cap below.
    val structuredQuestions =
        entries.asReversed().flatMap { entry ->
            val structured = entry.relatedQueryItems.map { it.toFeedbackChoice() }
            val structuredTexts = entry.relatedQueryItems.map { it.query }.toSet()
            // Plain strings repeating a structured item's exact query are dropped so it isn't
            // listed twice.
            val legacy =
                entry.relatedQueries
                    .filterNot { it in structuredTexts }
                    .map { ComputerFeedbackChoice(query = it) }
            structured + legacy
        }
    // Newest entries first here too.
    val toolQuestions =
        entries.asReversed().asSequence()
            .mapNotNull { it.workflow }
            .flatMap { it.steps.asSequence() }
            .flatMap { it.items.asSequence() }
            .filter { it.payloadKind == ComputerWorkflowPayloadKind.USER_QUESTIONS && it.userQuestions == null }
            .flatMap { it.content.asSequence() }
            .map { ComputerFeedbackChoice(query = it) }
            .toList()
    // Structured questions precede tool ones. After trimming, blanks drop and case-insensitive
    // duplicates keep the first: "Yes" then " yes" leaves "Yes".
    return (structuredQuestions + toolQuestions)
        .map { choice -> choice.copy(query = choice.query.trim(), label = choice.label.trim()) }
        .filter { it.query.isNotEmpty() }
        .distinctBy { it.query.lowercase() }
        .take(4)
}

private fun ComputerRelatedQuery.toFeedbackChoice(): ComputerFeedbackChoice =
    ComputerFeedbackChoice(
        query = query,
        label = displayText.takeIf { it.isNotBlank() } ?: query,
        relatedQueryUuid = uuid,
    )

internal fun pendingFeedbackEntry(id: String, query: String): ComputerThreadEntry =
    ComputerThreadEntry(
        id = id,
        query = query,
        answer = "",
        status = "PENDING",
        null,
        structuredAnswerBlocks = emptyList(),
    )
