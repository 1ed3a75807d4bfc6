/*
 * Immutable composer snapshot whose defaults describe a fresh screen: computer mode, empty query,
 * logged out, not submitting, and no created task, error, gate or progress text.
 */
package app.perplexity.feature.computer

import app.perplexity.core.data.ComputerAccessGate
import app.perplexity.core.data.TaskMode

data class ComputerComposerState(
    val taskMode: TaskMode = TaskMode.COMPUTER,
    val query: String = "",
    val isLoggedIn: Boolean = false,
    val submitting: Boolean = false,
    val createdBackendUuid: String? = null,
    val error: String? = null,
    val accessGate: ComputerAccessGate? = null,
    val progressStatus: String = "",
)
