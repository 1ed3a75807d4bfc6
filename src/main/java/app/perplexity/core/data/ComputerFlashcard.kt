/*
 * Immutable question and answer pair that ComputerAsset keeps in a list, empty by default.
 */
package app.perplexity.core.data

data class ComputerFlashcard(
    val question: String,
    val answer: String,
)
