/*
 * Contract for producing capability reports, plus the shared rule mapping check results to states.
 */
package app.perplexity.core.system

interface SystemCapabilityProbe {
    fun inspect(): List<CapabilityReport>
}

/**
 * Order matters: unavailable beats enabled, which beats configured.
 */
fun classify(available: Boolean, configured: Boolean = false, enabled: Boolean = false): CapabilityState =
    when {
        !available -> CapabilityState.UNSUPPORTED
        enabled -> CapabilityState.ENABLED
        configured -> CapabilityState.CONFIGURED
        else -> CapabilityState.AVAILABLE
    }
