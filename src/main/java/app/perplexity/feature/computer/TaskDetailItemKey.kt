package app.perplexity.feature.computer

/** Maps a lazy list index to the key of the item at that index. */
class TaskDetailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any {
        // Keys must be unique within the list. An index outside items throws.
        return key(items[index])
    }
}
