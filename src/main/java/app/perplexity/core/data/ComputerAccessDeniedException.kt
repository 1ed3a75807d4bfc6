/*
 * Exception that carries the ComputerAccessGate that blocked access; its message is chosen from
 * that gate, with one fixed text for each value.
 */
package app.perplexity.core.data

internal class ComputerAccessDeniedException(
    val gate: ComputerAccessGate,
) : IllegalStateException(
    when (gate) {
        ComputerAccessGate.OUT_OF_CREDITS -> "Computer credits exhausted"
        ComputerAccessGate.UPGRADE_REQUIRED -> "Computer requires an eligible plan"
        ComputerAccessGate.SPEND_CAP -> "Computer spending limit reached"
        ComputerAccessGate.ALLOWED -> "Computer access allowed"
    },
)
