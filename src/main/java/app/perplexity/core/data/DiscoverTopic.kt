/*
 * Describes a topic whose label prefers the translated name over the plain name.
 */
package app.perplexity.core.data

data class DiscoverTopic(
    val id: String,
    val name: String,
    val translatedName: String = "",
    val icon: String = "",
) {
    /**
     * A blank translatedName, such as the default empty string or only spaces, yields name
     * instead.
     */
    val label: String
        get() = translatedName.ifBlank { name }
}
