/*
 * Turns a per-item key function into a lookup by list index over the held items.
 */
package app.perplexity.feature.chat

internal class ThreadLibraryKeyFunction(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
