/*
 * Outcome of classify, where ENABLED outranks CONFIGURED, which outranks AVAILABLE.
 */
package app.perplexity.core.system

enum class CapabilityState { ENABLED, CONFIGURED, AVAILABLE, UNSUPPORTED }
