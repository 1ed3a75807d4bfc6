/*
 * Outcomes of a Computer access check: allowed, or one blocking reason.
 */
package app.perplexity.core.data

enum class ComputerAccessGate {
    ALLOWED,
    OUT_OF_CREDITS,
    UPGRADE_REQUIRED,
    SPEND_CAP,
}
