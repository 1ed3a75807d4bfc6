/*
 * The two kinds that ComputerGeneratedMedia.type uses to tell images from videos.
 */
package app.perplexity.core.data

enum class ComputerGeneratedMediaType {
    IMAGE,
    VIDEO,
}
