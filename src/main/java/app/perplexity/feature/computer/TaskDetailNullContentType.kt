package app.perplexity.feature.computer

/** Default content type for lazy list items: always null. */
object TaskDetailNullContentType : (Any?) -> Any? {
    /**
     * Null gives every item one shared content type, so compositions can be reused across items.
     */
    override fun invoke(value: Any?): Any? {
        return null
    }
}
