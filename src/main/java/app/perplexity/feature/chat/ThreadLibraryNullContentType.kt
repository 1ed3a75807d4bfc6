/*
 * A content-type function that ignores its item and always returns null.
 */
package app.perplexity.feature.chat

internal object ThreadLibraryNullContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
