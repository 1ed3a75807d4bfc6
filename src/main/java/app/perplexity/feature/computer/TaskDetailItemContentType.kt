package app.perplexity.feature.computer

/** Maps a lazy list index to the content type of the item at that index. */
class TaskDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        // An index outside items throws. A null result is a valid content type.
        return contentType(items[index])
    }
}
