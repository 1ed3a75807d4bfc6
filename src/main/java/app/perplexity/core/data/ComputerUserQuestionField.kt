/*
 * One field's options, plus flags permitting multiple choice, free text and attachments.
 */
package app.perplexity.core.data

data class ComputerUserQuestionField(
    val fieldName: String,
    val options: List<ComputerUserQuestionOption>,
    val allowMultiChoice: Boolean,
    val allowFreeText: Boolean,
    val allowAttachments: Boolean,
)
