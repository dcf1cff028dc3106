/*
 * Runs one sync inside a foreground service. It posts a progress notification straight away, then
 * builds the database-backed stores, client and caches and hands them to a SyncEngine. Two
 * coroutines in serviceScope run on the main dispatcher: one copies engine.progress into the
 * notification and widget snapshot, and the other collects engine.sync() and stops the service on
 * COMPLETED or FAILED. syncJob is the shared state: it makes a second start a no-op while a sync
 * is active, and onTimeout cancels it, while onDestroy cancels the whole scope.
 */
package com.velsavan.popscoreup.engine

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.RoomScoreStore
import com.velsavan.popscoreup.data.WidgetSnapshotStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class SyncService : Service() {

    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    /**
     * Null until the first start; it stays non-null after the sync ends, so the isActive check,
     * not null, decides whether a new sync may start.
     */
    private var syncJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    @android.annotation.SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val initialNotification = SyncNotifications.createProgressNotification(
            this,
            SyncProgress(
                phase = SyncPhase.PREFLIGHT,
                message = "Starting sync..."
            )
        )
        // The overload that takes a foreground-service type exists only from API 29, so older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                SyncNotifications.NOTIFICATION_ID,
                initialNotification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(SyncNotifications.NOTIFICATION_ID, initialNotification)
        }
        // If a sync is already active, keep that one instead of starting another.
        if (syncJob?.isActive == true) {
            Log.d("SyncService", "onStartCommand: sync already in progress, skipping duplicate start")
        } else {
            startSync()
        }
        // If the system kills the process, the service is not recreated; a new sync needs an
        // explicit start.
        return START_NOT_STICKY
    }

    private fun startSync() {
        syncJob = serviceScope.launch {
            val db = AppDatabase.getInstance(applicationContext)
            val scoreStore = RoomScoreStore(applicationContext, db.snapshotDao())
            val rawClient = EAmuseClient(applicationContext)
            val jacketCache = JacketCache(applicationContext, rawClient)
            WidgetSnapshotWriter.attach(applicationContext, scoreStore, jacketCache)
            val checkpointStore = db.checkpointDao()
            val catalogStore = CatalogStore.create(applicationContext)
            val detailRetryStore = DetailRetryStore.create(applicationContext)
            val deepSyncStore = DeepSyncStore.create(applicationContext)
            val engine = SyncEngine(
                rawClient, scoreStore, checkpointStore, jacketCache,
                catalogStore = catalogStore,
                detailRetryStore = detailRetryStore,
                deepSyncStore = deepSyncStore
            )
            val widgetSnapshotStore = WidgetSnapshotStore(applicationContext)

            // Observe live progress to update the foreground notification and widget snapshot
            launch {
                engine.progress.collectLatest { progress ->
                    val notification = SyncNotifications.createProgressNotification(this@SyncService, progress)
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(SyncNotifications.NOTIFICATION_ID, notification)
                    WidgetSnapshotWriter.writeSyncProgress(progress, widgetSnapshotStore)
                }
            }

            // Run the engine and handle completion/failure
            engine.sync().collectLatest { progress ->
                when (progress.phase) {
                    SyncPhase.COMPLETED -> {
                        SyncNotifications.showCompletionNotification(applicationContext, progress.songCount)
                        stopSelf()
                    }
                    SyncPhase.FAILED -> {
                        SyncNotifications.showFailureNotification(applicationContext, progress.message)
                        stopSelf()
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the parent job also cancels syncJob and its progress collector, which are its
        // children.
        serviceJob.cancel()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w("SyncService", "dataSync foreground-service budget exhausted; checkpointing and stopping")
        // Cancelling syncJob ends the engine collection and the progress updates together, before
        // the service stops itself.
        syncJob?.cancel()
        stopSelf(startId)
    }
}
