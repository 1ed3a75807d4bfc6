/*
 * Lets periodic auth work be enqueued or cancelled by unique name.
 */
package app.perplexity.computer.demo

import androidx.work.PeriodicWorkRequest

interface AuthWorkGateway {
    fun enqueue(name: String, request: PeriodicWorkRequest)

    fun cancel(name: String)
}
