/*
 * Runs one background sync as a foreground WorkManager job. It first promotes itself to the
 * foreground with a starting notification, then builds the database, client, score store and
 * jacket cache, hooks widget snapshot writing onto score saves, and hands them all to SyncEngine.
 * Each progress item from the engine's flow replaces the notification and updates the widget's
 * sync fields. A FAILED item also sets the decision that becomes the worker's Result.
 */
package com.velsavan.popscoreup.engine

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.RoomScoreStore
import com.velsavan.popscoreup.data.WidgetSnapshotStore
import kotlinx.coroutines.flow.collectLatest

class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val notification = SyncNotifications.createProgressNotification(
            applicationContext,
            SyncProgress(
                phase = SyncPhase.PREFLIGHT,
                message = "Starting background sync..."
            )
        )
        // This must happen before the sync starts so the job runs as a foreground service. From
        // Android Q on, the data-sync service type is declared; older versions use the
        // two-argument form.
        setForeground(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundInfo(SyncNotifications.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                ForegroundInfo(SyncNotifications.NOTIFICATION_ID, notification)
            }
        )

        val database = AppDatabase.getInstance(applicationContext)
        val client = EAmuseClient(applicationContext)
        val scoreStore = RoomScoreStore(applicationContext, database.snapshotDao())
        val jacketCache = JacketCache(
            applicationContext,
            client
        )
        // This is registered before the engine runs, so every snapshot saved during this sync
        // reaches the widget.
        WidgetSnapshotWriter.attach(applicationContext, scoreStore, jacketCache)
        val engine = SyncEngine(
            client = client,
            scoreStore = scoreStore,
            checkpointDao = database.checkpointDao(),
            jacketCache = jacketCache,
            catalogStore = CatalogStore.create(applicationContext),
            detailRetryStore = DetailRetryStore.create(applicationContext),
            deepSyncStore = DeepSyncStore.create(applicationContext)
        )
        val widgetStore = WidgetSnapshotStore(applicationContext)
        // This stays SUCCESS unless a FAILED item arrives, and a later COMPLETED item does not
        // reset it.
        var decision = BackgroundSyncDecision.SUCCESS

        // collectLatest cancels the handling of an item if the engine emits the next one first, so
        // a slow notification or widget write can be cut short by newer progress.
        engine.sync().collectLatest { progress ->
            val notification = SyncNotifications.createProgressNotification(applicationContext, progress)
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reusing the foreground notification's ID replaces that notification in place instead
            // of stacking new ones.
            manager.notify(SyncNotifications.NOTIFICATION_ID, notification)

            // Update widget with progress details
            WidgetSnapshotWriter.writeSyncProgress(progress, widgetStore)

            if (progress.phase == SyncPhase.COMPLETED) {
                SyncNotifications.showCompletionNotification(applicationContext, progress.songCount)
            } else if (progress.phase == SyncPhase.FAILED) {
                SyncNotifications.showFailureNotification(applicationContext, progress.message)
                // runAttemptCount is WorkManager's count of earlier runs of this work. It goes to
                // BackgroundSyncPolicy together with the failure kind, and the resulting decision
                // is returned below.
                decision = BackgroundSyncPolicy.decisionFor(
                    failureKind = progress.failureKind,
                    runAttemptCount = runAttemptCount
                )
            }
        }

        return when (decision) {
            BackgroundSyncDecision.SUCCESS -> Result.success()
            BackgroundSyncDecision.RETRY -> Result.retry()
            BackgroundSyncDecision.FAILURE -> Result.failure()
        }
    }
}
