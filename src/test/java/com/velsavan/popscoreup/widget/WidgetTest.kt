/*
 * Tests the library-stats Glance widget by rendering it to RemoteViews at a given size, inflating
 * those into real views and reading every TextView in the tree. saveThroughTheApp attaches
 * WidgetSnapshotWriter to a RoomScoreStore before saving the sample, so the save must flow through
 * the writer into the WidgetSnapshotStore the widget reads. Sync progress is written into that
 * same store to produce the syncing state. The last test clicks the widget's views to check the
 * app launch and both sync paths: a user-initiated job by default, or SyncService once SDK_INT is
 * set to TIRAMISU.
 */
package com.velsavan.popscoreup.widget

import android.app.job.JobScheduler
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import com.velsavan.popscoreup.MainActivity
import com.velsavan.popscoreup.SiteRule
import com.velsavan.popscoreup.appContext
import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.RoomScoreStore
import com.velsavan.popscoreup.data.WidgetSnapshotStore
import com.velsavan.popscoreup.engine.EAmuseClient
import com.velsavan.popscoreup.engine.JacketCache
import com.velsavan.popscoreup.engine.SyncPhase
import com.velsavan.popscoreup.engine.SyncProgress
import com.velsavan.popscoreup.engine.SyncService
import com.velsavan.popscoreup.engine.WidgetSnapshotWriter
import com.velsavan.popscoreup.offMain
import com.velsavan.popscoreup.sampleSnapshot
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Job 11: the library-stats widget, its syncing state, its tap and its SYNC button. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val site = SiteRule()

    private val widgetStore get() = WidgetSnapshotStore(appContext)

    /** The widget as a launcher would draw it at [size]. */
    private fun render(size: DpSize = DpSize(300.dp, 300.dp)): View = offMain {
        LibraryStatsWidget().compose(appContext, size = size)
    }.apply(appContext, FrameLayout(appContext))

    /**
     * Collects texts depth-first in child order; views other than TextView and ViewGroup
     * contribute nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the SYNC button: the nearest clickable view around its label. */
    private fun clickSync(widget: View) {
        var view: View = find(widget, "SYNC")!!
        // The label itself may carry no click listener, so the walk climbs parents until one does.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    private fun saveThroughTheApp() {
        val store = RoomScoreStore(appContext, AppDatabase.getInstance(appContext).snapshotDao())
        offMain {
            // Attaching before the save lets the writer see this save and pass it on to the widget
            // store.
            WidgetSnapshotWriter.attach(appContext, store, JacketCache(appContext, EAmuseClient(appContext)))
            store.saveSnapshot(sampleSnapshot())
        }
    }

    @Test
    fun aSavedSnapshotReachesTheWidgetStoreAndTheWidget() {
        saveThroughTheApp()
        val stored = offMain { widgetStore.snapshot.first() }!!
        // The sample has 3 played songs, 4 cleared charts, 1 failed chart and 3 songs in total.
        assertEquals(listOf(3, 4, 1, 3), listOf(stored.playedSongs, stored.clearedCharts, stored.failedCharts, stored.totalSongs))
        val shown = texts(render())
        // The rendered texts go into the failure message, so a mismatch shows what was actually
        // drawn.
        assertTrue(shown.toString(), shown.containsAll(listOf("Tester", "Class: 12.34", "Played", "3", "Cleared", "4", "Failed", "1", "Total")))
    }

    @Test
    fun duringASyncTheWidgetShowsTheSyncingState() {
        saveThroughTheApp()
        // Phase SCORES at 9 of 22 must render as "Syncing Scores..." with "9/22".
        offMain { WidgetSnapshotWriter.writeSyncProgress(SyncProgress(SyncPhase.SCORES, 9, 22), widgetStore) }
        val shown = texts(render())
        assertTrue(shown.toString(), shown.containsAll(listOf("Syncing Scores...", "9/22")))
    }

    @Test
    fun aTapOpensTheAppAndSyncSchedulesTheJobOrStartsTheServiceBefore34() {
        saveThroughTheApp()
        val app = shadowOf(appContext as android.app.Application)
        val widget = render()
        (widget as ViewGroup).getChildAt(0).performClick()
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)

        clickSync(widget)
        val scheduler = appContext.getSystemService(JobScheduler::class.java)!!
        // The job is scheduled off the click asynchronously, so this polls for up to 5 seconds.
        offMain(5_000) { while (scheduler.allPendingJobs.isEmpty()) Thread.sleep(10) }
        // By default the SYNC button schedules exactly one job, and it is user-initiated.
        assertTrue(scheduler.allPendingJobs.single().isUserInitiated)

        // With SDK_INT at TIRAMISU, the SYNC button must start SyncService directly instead.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
        try {
            clickSync(render())
            offMain { while (app.peekNextStartedService() == null) Thread.sleep(10) }
            assertEquals(SyncService::class.java.name, app.nextStartedService.component!!.className)
        } finally {
            // Resetting SDK_INT in finally keeps later tests from running at the lowered version.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }
}
