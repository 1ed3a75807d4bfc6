/*
 * Immutable record for one asset. Identity, name, file and URL fields are required. Preview,
 * content, description and MIME strings default to empty, the final and primary flags default to
 * false, flashcards and quiz questions default to empty lists, and both media dimensions default
 * to -1.
 */
package app.perplexity.core.data

/**
 * As a data class, equals and copy cover every field, including both lists.
 */
data class ComputerAsset(
    val type: String,
    val uuid: String,
    val name: String,
    val filename: String,
    val downloadUrl: String,
    val webViewUrl: String,
    val isViewable: Boolean,

    val previewUrl: String = "",
    val contentUrl: String = "",
    val description: String = "",
    val mimeType: String = "",

    val isFinal: Boolean = false,
    val isPrimary: Boolean = false,

    val flashcards: List<ComputerFlashcard> = emptyList(),

    val quizQuestions: List<ComputerQuizQuestion> = emptyList(),

    // -1 when the media size is unknown
    val mediaWidth: Int = -1,
    val mediaHeight: Int = -1,
)
