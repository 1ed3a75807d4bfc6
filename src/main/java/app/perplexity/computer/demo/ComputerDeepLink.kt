package app.perplexity.computer.demo

import android.net.Uri

/**
 * Parses `/computer` deep links into destinations.
 *
 * Accepts HTTPS links on `perplexity.ai` or its subdomains for `/computer` and `/computer/tasks/{id}`,
 * `perplexity-app://computer` with no path, `/new` or `/tasks/{id}`, and `singular-perplexity://computer`
 * with no path. A null URI opens the root; any other URI yields null.
 */
object ComputerDeepLink {
    fun parse(uri: Uri?): ComputerDestination? {
        if (uri == null) return ComputerDestination.Root
        val segments = uri.pathSegments
        val host = uri.host
        // Matches the exact host or a dot-prefixed suffix, so a host such as notperplexity.ai is
        // rejected.
        val httpsWebRoute = uri.scheme == "https" && host != null &&
            (host == "perplexity.ai" || host.endsWith(".perplexity.ai"))
        val inAppRoute = uri.scheme == "perplexity-app" && uri.host == "computer"
        // singular-perplexity links only resolve to Root; /new and /tasks are accepted only for
        // perplexity-app.
        val singularLinkRoute = uri.scheme == "singular-perplexity" && uri.host == "computer"
        if (httpsWebRoute && segments == listOf("computer")) return ComputerDestination.Root
        if ((inAppRoute || singularLinkRoute) && segments.isEmpty()) return ComputerDestination.Root
        if (inAppRoute && segments == listOf("new")) return ComputerDestination.Composer()
        // A web task link needs exactly three segments. Extra segments or a blank id fall through
        // to null.
        if (httpsWebRoute && segments.size == 3 && segments[0] == "computer" && segments[1] == "tasks" && segments[2].isNotBlank()) {
            return ComputerDestination.Task(segments[2])
        }
        if (inAppRoute && segments.size == 2 && segments[0] == "tasks" && segments[1].isNotBlank()) {
            return ComputerDestination.Task(segments[1])
        }
        return null
    }
}
