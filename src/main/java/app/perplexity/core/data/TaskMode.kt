/*
 * Lists two task modes, each mapping to API, model-preference and ask-mode strings; STANDARD's
 * model preference is empty.
 */
package app.perplexity.core.data

enum class TaskMode(
    val apiValue: String,
    val modelPreference: String,
    val askMode: String,
) {
    COMPUTER("asi", "pplx_asi", "copilot"),
    STANDARD("copilot", "", "copilot"),
}
