/*
 * Immutable workflow snapshot: run metadata, timestamps kept as plain strings, and an ordered list
 * of steps.
 */
package app.perplexity.core.data

data class ComputerWorkflow(
    val version: String,
    val mode: String,
    val model: String,
    val status: String,
    val headline: String,
    val startedAt: String,
    val completedAt: String,
    val predictedCompletionAt: String,
    val steps: List<ComputerWorkflowStep>
)
