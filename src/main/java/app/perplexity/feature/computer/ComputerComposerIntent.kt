/*
 * Four composer actions as a sealed set, so a when over them is exhaustive: set query, set task
 * mode, submit, consume created task.
 */
package app.perplexity.feature.computer

import app.perplexity.core.data.TaskMode

sealed interface ComputerComposerIntent {
    data class SetQuery(val value: String) : ComputerComposerIntent
    data class SetTaskMode(val mode: TaskMode) : ComputerComposerIntent
    data object Submit : ComputerComposerIntent
    data object ConsumeCreatedTask : ComputerComposerIntent
}
