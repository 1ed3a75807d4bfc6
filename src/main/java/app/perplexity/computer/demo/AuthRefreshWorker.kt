package app.perplexity.computer.demo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Periodic WorkManager worker that refreshes the auth session when it is stale. The refresh outcome is
 * mapped to success or retry by [toWorkerResult]; unexpected exceptions lead to a retry, while cancellation
 * propagates so WorkManager can stop the attempt normally.
 */
class AuthRefreshWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result = runAuthRefreshWork {
        // If the application is not PerplexityDemoApp, this throws ClassCastException, which
        // runAuthRefreshWork turns into a retry.
        val app = applicationContext as PerplexityDemoApp
        app.container.authCoordinator.refreshIfStale()
    }
}
