/*
 * Holds one workflow step's status, title, start and completion strings, icon, tool name, model
 * and nested items.
 */
package app.perplexity.core.data

data class ComputerWorkflowStep(
    val status: String,
    val title: String,
    val items: List<ComputerWorkflowItem>,
    val startedAt: String,
    val completedAt: String,
    val icon: String,
    val toolName: String,
    val batchStepId: String,
    val stepModel: String,
)
