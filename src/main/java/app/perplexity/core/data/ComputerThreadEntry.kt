package app.perplexity.core.data

/** One turn inside a Computer thread. */
data class ComputerThreadEntry(
    val id: String,
    val query: String,
    val answer: String,
    val status: String,
    val workflow: ComputerWorkflow?,
    val structuredAnswerBlocks: List<ComputerStructuredAnswerBlock>,
    val plan: ComputerPlan? = null,
    val answerMarkdown: String = "",
    /** Raw text chunks of the answer. */
    val chunks: List<String> = emptyList(),
    val displayModelApiName: String = "",
    val readWriteToken: String = "",
    /** Offset at which [chunks] begin. */
    val chunkStartingOffset: Int = 0,
    val contextUuid: String = "",
    val relatedQueries: List<String> = emptyList(),
    val relatedQueryItems: List<ComputerRelatedQuery> = emptyList(),
)
