/*
 * One workflow entry with string content and a payload kind; userQuestions defaults to null and
 * assets to an empty list.
 */
package app.perplexity.core.data

data class ComputerWorkflowItem(
    val id: String,
    val type: String,
    val displayMode: String,
    val payloadKind: ComputerWorkflowPayloadKind,
    val content: List<String>,
    val userQuestions: ComputerUserQuestions? = null,
    val assets: List<ComputerAsset> = emptyList(),
)
