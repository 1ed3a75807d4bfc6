/*
 * Ask parameters; the defaults describe a first request rather than a follow-up.
 */
package app.perplexity.core.network

data class ComputerAskRequest(
    val query: String,
    val frontendUuid: String,
    val modelApiName: String = "pplx_asi",
    val relatedQueryUuid: String = "",
    val mode: String = "copilot",
    val lastBackendUuid: String = "",
    val readWriteToken: String = "",
) {
    init {
        // An id with a blank token, or the reverse, throws IllegalArgumentException.
        require(lastBackendUuid.isBlank() == readWriteToken.isBlank()) {
            "Computer follow-up requests require both lastBackendUuid and readWriteToken"
        }
    }
}
