/*
 * Schedules and cancels periodic auth work through WorkManager, keyed by a unique work name.
 */
package app.perplexity.computer.demo

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

internal class AndroidAuthWorkGateway(context: Context) : AuthWorkGateway {
    private val workManager = WorkManager.getInstance(context)

    override fun enqueue(name: String, request: PeriodicWorkRequest) {
        // KEEP leaves a job already scheduled under this name untouched, so calling this again
        // does not reset its timing.
        workManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    override fun cancel(name: String) {
        workManager.cancelUniqueWork(name)
    }
}
