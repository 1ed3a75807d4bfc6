/*
 * Runs the daily auth refresh. The worker gets the auth coordinator from the app container,
 * runAuthRefreshWork turns the refresh outcome into a WorkManager result, and
 * buildAuthRefreshWorkRequest defines the periodic schedule.
 */
package app.perplexity.computer.demo

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import app.perplexity.core.auth.AuthRefreshOutcome
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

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
        // Any application class other than PerplexityDemoApp makes this cast throw, and
        // runAuthRefreshWork turns that into a retry.
        val app = applicationContext as PerplexityDemoApp
        app.container.authCoordinator.refreshIfStale()
    }
}

suspend fun runAuthRefreshWork(refresh: suspend () -> AuthRefreshOutcome): ListenableWorker.Result =
    try {
        refresh().toWorkerResult()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        ListenableWorker.Result.retry()
    }

fun AuthRefreshOutcome.toWorkerResult(): ListenableWorker.Result = when (this) {
    AuthRefreshOutcome.Refreshed,
    AuthRefreshOutcome.Fresh,
    AuthRefreshOutcome.Unauthenticated,
    AuthRefreshOutcome.UnauthorizedCleared,
    AuthRefreshOutcome.Superseded,
    -> ListenableWorker.Result.success()

    // These outcomes ask WorkManager to run the job again after its backoff delay, instead of
    // waiting for the next period.
    AuthRefreshOutcome.TransientFailure,
    AuthRefreshOutcome.PermanentFailure,
    AuthRefreshOutcome.Unauthorized,
    -> ListenableWorker.Result.retry()
}

fun buildAuthRefreshWorkRequest(): PeriodicWorkRequest {
    // A one-day period with a one-hour flex lets each run start only in the last hour of the
    // period. Runs also need a network connection, and the first waits 30 seconds.
    val repeatIntervalDays = 1L
    val flexHours = 1L
    return PeriodicWorkRequestBuilder<AuthRefreshWorker>(
        repeatInterval = repeatIntervalDays,
        repeatIntervalTimeUnit = TimeUnit.DAYS,
        flexTimeInterval = flexHours,
        flexTimeIntervalUnit = TimeUnit.HOURS,
    )
        .setInitialDelay(30, TimeUnit.SECONDS)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
        )
        .addTag("jwt_refresh_daily")
        .build()
}
