/*
 * Models Computer task creation updates as a sealed set: a progress status with identifiers, or
 * completion carrying the created task, each with raw JSON.
 */
package app.perplexity.core.data

sealed interface ComputerTaskCreationUpdate {
    data class Progress(
        val backendUuid: String,
        val contextUuid: String,
        val status: String,
        val json: String,
    ) : ComputerTaskCreationUpdate

    data class Complete(
        val task: ComputerTaskCreated,
        val json: String,
    ) : ComputerTaskCreationUpdate
}
