/*
 * Runs a score sync as an Android scheduled job and mirrors its progress into a notification and
 * the widget's stored progress. onStartJob attaches a starting notification to the job, then
 * startSync launches a main-thread coroutine that builds the database-backed stores, the client
 * and the engine. A child coroutine relays each engine.progress value, while sync() is collected
 * for its COMPLETED or FAILED phase, which posts a result notification and ends the job. onStopJob
 * cancels serviceJob, and with it both coroutines.
 */
package com.velsavan.popscoreup.engine

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.RoomScoreStore
import com.velsavan.popscoreup.data.WidgetSnapshotStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class SyncJobService : JobService() {
    /**
     * Parent of every coroutine this service launches, so cancelling it in onStopJob tears down
     * the whole sync, including the progress collector.
     */
    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d("SyncJobService", "onStartJob called")
        // Returning false reports that no work is running, so the system does not keep the job
        // active.
        if (params == null) return false

        // Show initial notification
        val initialProgress = SyncProgress(
            phase = SyncPhase.PREFLIGHT,
            message = "Starting UIDT sync..."
        )
        val notification = SyncNotifications.createProgressNotification(this, initialProgress)
        // The notification is tied to the job with id 1, which the progress updates reuse so they
        // replace it; with the remove policy it goes when the job ends.
        setNotification(params, SyncNotifications.NOTIFICATION_ID, notification, JobService.JOB_END_NOTIFICATION_POLICY_REMOVE)

        // Returning true afterwards keeps the job active after this method returns, until
        // jobFinished is called or the system stops it.
        startSync(params)
        return true
    }

    private fun startSync(params: JobParameters) {
        serviceScope.launch {
            val db = AppDatabase.getInstance(applicationContext)
            val snapshotStore = RoomScoreStore(applicationContext, db.snapshotDao())
            val apiClient = EAmuseClient(applicationContext)
            val jacketCache = JacketCache(applicationContext, apiClient)
            WidgetSnapshotWriter.attach(applicationContext, snapshotStore, jacketCache)
            val engine = SyncEngine(
                client = apiClient,
                scoreStore = snapshotStore,
                checkpointDao = db.checkpointDao(),
                jacketCache = jacketCache,
                catalogStore = CatalogStore.create(applicationContext),
                detailRetryStore = DetailRetryStore.create(applicationContext),
                deepSyncStore = DeepSyncStore.create(applicationContext)
            )

            val widgetStore = WidgetSnapshotStore(applicationContext)

            // Collect progress in notification and widget side-channel
            launch {
                // collectLatest cancels handling of an older value when a newer one arrives, so a
                // burst of updates only fully applies the latest.
                engine.progress.collectLatest { progress ->
                    val n = SyncNotifications.createProgressNotification(this@SyncJobService, progress)
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // A finished sync clears the ongoing notification; its result has its own.
                    val finished = progress.phase == SyncPhase.COMPLETED || progress.phase == SyncPhase.FAILED
                    if (finished) nm.cancel(SyncNotifications.NOTIFICATION_ID) else nm.notify(SyncNotifications.NOTIFICATION_ID, n)

                    // Update widget "sync side-channel"
                    WidgetSnapshotWriter.writeSyncProgress(progress, widgetStore)
                }
            }

            engine.sync().collectLatest { progress ->
                if (progress.phase == SyncPhase.COMPLETED) {
                    SyncNotifications.showCompletionNotification(applicationContext, progress.songCount)
                    // False means the job is not rescheduled, and the same is true on failure.
                    jobFinished(params, false)
                } else if (progress.phase == SyncPhase.FAILED) {
                    SyncNotifications.showFailureNotification(applicationContext, progress.message)
                    jobFinished(params, false)
                }
            }
        }
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning true asks the system to reschedule the interrupted job.
        serviceJob.cancel()
        return true
    }
}
