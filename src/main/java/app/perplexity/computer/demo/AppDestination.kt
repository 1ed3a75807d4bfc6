/*
 * Lists the app's top-level destinations. Chat can carry an optional library tab, and Computer
 * carries a nested destination that defaults to its root.
 */
package app.perplexity.computer.demo

import app.perplexity.feature.chat.LibraryTab

sealed interface AppDestination {
    data class Chat(val libraryTab: LibraryTab? = null) : AppDestination

    data object Assistant : AppDestination

    data object Discover : AppDestination

    data object Artifacts : AppDestination

    data class Computer(
        val destination: ComputerDestination = ComputerDestination.Root,
    ) : AppDestination

    data object Connectors : AppDestination

    data object Skills : AppDestination

    data object Finance : AppDestination

    data object Subscription : AppDestination

    data object System : AppDestination
}

/**
 * Only Assistant, Finance and Subscription get a label. Artifacts and every other destination
 * return null.
 */
fun AppDestination.deferredLabel(): String? =
    when (this) {
        AppDestination.Assistant -> "Assistant"
        AppDestination.Finance -> "Finance"
        AppDestination.Subscription -> "Subscription"
        AppDestination.Artifacts -> null
        else -> null
    }
