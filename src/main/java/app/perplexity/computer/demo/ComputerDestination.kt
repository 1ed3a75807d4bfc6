/*
 * Navigation targets: a root screen, a composer prefilled with query, related query uuid and mode,
 * and a task by thread id.
 */
package app.perplexity.computer.demo

import app.perplexity.core.data.TaskMode

sealed interface ComputerDestination {
    data object Root : ComputerDestination
    data class Composer(
        val query: String = "",
        val relatedQueryUuid: String = "",
        val mode: TaskMode = TaskMode.COMPUTER,
    ) : ComputerDestination
    data class Task(val threadId: String) : ComputerDestination
}
