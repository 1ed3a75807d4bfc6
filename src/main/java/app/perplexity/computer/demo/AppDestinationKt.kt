@file:JvmName("AppDestinationKt")

package app.perplexity.computer.demo

/**
 * Non-null only for Assistant, Finance and Subscription; every other destination returns null.
 */
fun AppDestination.deferredLabel(): String? =
    when (this) {
        AppDestination.Assistant -> "Assistant"
        AppDestination.Finance -> "Finance"
        AppDestination.Subscription -> "Subscription"
        AppDestination.Artifacts -> null
        else -> null
    }
