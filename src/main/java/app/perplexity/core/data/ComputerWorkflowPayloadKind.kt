/*
 * Eleven payload categories for a workflow item's payloadKind, including an UNKNOWN constant.
 */
package app.perplexity.core.data

enum class ComputerWorkflowPayloadKind {
    TEXT,
    SOURCES,
    WORKFLOW,
    QUERIES,
    USER_QUESTIONS,
    CONTENT,
    USER_RESPONSE,
    CITED_MARKDOWN,
    TABLE,
    TODO_LIST,
    UNKNOWN
}
