/*
 * Pairs one capability with its classified state and a readable explanation.
 */
package app.perplexity.core.system

data class CapabilityReport(
    val capability: SystemCapability,
    val state: CapabilityState,
    val detail: String,
)
