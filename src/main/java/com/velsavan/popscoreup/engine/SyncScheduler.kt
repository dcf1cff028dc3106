/*
 * Registers and cancels one uniquely named periodic SyncWorker job through WorkManager. Both
 * methods use WORK_NAME, so cancelDailySync removes exactly the job that scheduleDailySync set up.
 */
package com.velsavan.popscoreup.engine

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val WORK_NAME = "periodic_sync"
    const val RETRY_BACKOFF_MINUTES = 30L

    fun scheduleDailySync(context: Context) {
        // The job runs only on an unmetered network while the battery is not low.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresBatteryNotLow(true)
            .build()

        // After a failure, retries wait 30 minutes at first and the delay grows exponentially.
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 24, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                RETRY_BACKOFF_MINUTES,
                TimeUnit.MINUTES
            )
            .build()

        // KEEP leaves any existing schedule untouched, so calling this again does not reset the
        // 24-hour timer or replace the request.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun cancelDailySync(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
