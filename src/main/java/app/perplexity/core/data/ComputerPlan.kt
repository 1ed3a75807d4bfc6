/*
 * Holds a parsed plan: its goals and whether the plan is final.
 */
package app.perplexity.core.data

data class ComputerPlan(
    val goals: List<ComputerPlanGoal>,
    val final: Boolean,
)
