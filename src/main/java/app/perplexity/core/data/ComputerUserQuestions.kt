package app.perplexity.core.data

/**
 * Default fields use the top-level values only at construction, so copy() with new options keeps
 * the old fields.
 */
data class ComputerUserQuestions(
    val title: String,
    val subtitle: String,
    val fieldName: String,
    val options: List<ComputerUserQuestionOption>,
    val allowFreeText: Boolean,
    val answerSubmissionUuid: String,
    val responseEndpoint: String,
    val continueCta: String = "",
    val denyCta: String = "",
    // By default a single field is built from the top-level question settings
    val fields: List<ComputerUserQuestionField> = listOf(
        ComputerUserQuestionField(
            fieldName,
            options,
            false,
            allowFreeText,
            false
        )
    )
)
