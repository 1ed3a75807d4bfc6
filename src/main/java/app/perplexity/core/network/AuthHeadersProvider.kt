/*
 * Supplies request headers as a map; None supplies an empty map.
 */
package app.perplexity.core.network

fun interface AuthHeadersProvider {
    fun headers(): Map<String, String>

    data object None : AuthHeadersProvider {
        override fun headers(): Map<String, String> = emptyMap()
    }
}
