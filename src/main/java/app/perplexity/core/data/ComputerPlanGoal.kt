/*
 * One plan goal with its id, description and final flag.
 */
package app.perplexity.core.data

data class ComputerPlanGoal(
    val id: String,
    val description: String,
    val final: Boolean,
)
