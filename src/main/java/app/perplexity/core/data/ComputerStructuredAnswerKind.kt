/*
 * Categories of structured answer block; the block type defaults to MARKDOWN.
 */
package app.perplexity.core.data

enum class ComputerStructuredAnswerKind {
    MARKDOWN,
    PREVIEW,
    WIDGET,
    WORKFLOW,
    PLAN,
    OTHER
}
