/*
 * Turns a per-item content-type function into a lookup by list index; an index outside the items
 * list throws.
 */
package app.perplexity.feature.chat

internal class ThreadLibraryContentTypeFunction(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
