/*
 * Groups an entry's result markdown, completion flag and assets.
 */
package app.perplexity.feature.computer

import app.perplexity.core.data.ComputerAsset

data class ComputerEntryPresentation(
    val resultMarkdown: String,
    val resultComplete: Boolean,
    val assets: List<ComputerAsset>,
)
