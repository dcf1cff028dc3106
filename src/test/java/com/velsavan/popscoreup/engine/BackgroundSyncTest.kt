package com.velsavan.popscoreup.engine

import android.app.NotificationManager
import android.app.Notification
import android.app.job.JobParameters
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velsavan.popscoreup.SiteRule
import com.velsavan.popscoreup.appContext
import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.RoomScoreStore
import com.velsavan.popscoreup.data.WidgetSnapshotStore
import com.velsavan.popscoreup.offMain
import com.velsavan.popscoreup.sampleSnapshot
import com.velsavan.popscoreup.seed
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 10: SyncWorker, SyncService and SyncJobService against the stand-in, with their notifications. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    @get:Rule
    val site = SiteRule()

    /**
     * Titles of every notification posted so far in this test; a notification without a title
     * gives null.
     */
    private fun notificationTitles(): List<String?> =
        shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) }

    /** Runs SyncWorker once through WorkManager and returns how its run ended. */
    private fun runWorker(): WorkInfo {
        val work = WorkManager.getInstance(appContext)
        val request = OneTimeWorkRequest.from(SyncWorker::class.java)
        work.enqueue(request)
        // Polls off the main thread with the looper turning, for up to 60 s.
        return offMain(60_000) {
            var info: WorkInfo
            do {
                Thread.sleep(20)
                // get() blocks on WorkManager's future; the !! expects the request id to still be
                // known.
                info = work.getWorkInfoById(request.id).get()!!
            } while (!info.state.isFinished && !(info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0))
            info
        }
    }

    @Test
    fun theWorkerSavesASnapshotFromTheSiteAndSucceeds() {
        site.signIn()
        // A stored library with the site's current profile: the sync needs no page but that one.
        val profile = offMain { EAmuseClient(appContext).preflight() }
        seed(sampleSnapshot().copy(profile = profile))
        // Marked as completed so this run is not a first, deep sync over the whole site.
        DeepSyncStore.create(appContext).markCompleted()

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        val saved = offMain { RoomScoreStore(appContext, AppDatabase.getInstance(appContext).snapshotDao()).loadSnapshot() }!!
        // A new scrapedAt shows the run saved its own snapshot rather than leaving the seeded one
        // in place.
        assertNotEquals(sampleSnapshot().scrapedAt, saved.scrapedAt)
        assertTrue(notificationTitles().contains("Sync Completed"))
        assertEquals("ミルフィ", offMain { WidgetSnapshotStore(appContext).snapshot.first() }!!.playerName)
    }

    @Test
    fun aFailedWorkerSyncEndsAsTheRetryPolicyDecides() {
        site.site.stop()
        val info = runWorker()
        // A refused connection is transient, and the first attempt of a transient failure retries.
        assertEquals(BackgroundSyncDecision.RETRY, BackgroundSyncPolicy.decisionFor(SyncFailureKind.TRANSIENT, 0))
        // ENQUEUED after one attempt means the worker returned a retry and WorkManager rescheduled
        // it.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        assertTrue(notificationTitles().contains("Sync Failed"))
    }

    @Test
    fun theServiceRunsASyncInTheForegroundAndStopsWithItsResult() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        val service = Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1).get()
        // The last foreground notification uses the sync channel, so the service did go to the
        // foreground.
        assertEquals(SyncNotifications.CHANNEL_ID, shadowOf(service).lastForegroundNotification.channelId)
        offMain { while (!shadowOf(service).isStoppedBySelf) Thread.sleep(10) }
        assertTrue(notificationTitles().contains("Sync Failed"))
    }

    @Test
    fun theJobServiceRunsASyncAndLeavesNoOngoingNotificationWhenItEnds() {
        // Picks the single 13-parameter JobParameters constructor by reflection and fills it with
        // nulls, zeros, falses and a 1.
        val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
            .newInstance(null, null, 1, null, null, null, 0, false, false, false, null, null, null) as JobParameters
        val service = Robolectric.buildService(SyncJobService::class.java).create().get()
        // true tells the system the job goes on after onStartJob returns, so the test then waits
        // for isJobFinished.
        assertTrue(service.onStartJob(params))
        offMain { while (!shadowOf(service).isJobFinished) Thread.sleep(10) }
        // A further 200 ms with the looper turning, so work posted after the job finishes runs
        // before notifications are checked.
        offMain { Thread.sleep(200) }
        assertTrue(notificationTitles().contains("Sync Failed"))
        val notifications = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
        // Once the job has ended, no notification may still carry FLAG_ONGOING_EVENT.
        assertTrue(notifications.none { it.flags and Notification.FLAG_ONGOING_EVENT != 0 })
    }
}
