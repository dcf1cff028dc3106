/*
 * Covers the settings screen against the app's real stores. It checks that card settings reach the
 * dashboard, that the daily-sync switch schedules or cancels unique work, and that the auto-resume
 * switch is stored. It also exports and imports the snapshot, and runs and cancels a deep sync.
 * store is a getter, so each use builds a new RoomScoreStore over the shared database instance.
 * Export is checked by reading the stream the share intent carries. Import is driven by answering
 * the activity's open-document request with a content URI.
 */
package com.velsavan.popscoreup.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.SiteRule
import com.velsavan.popscoreup.appContext
import com.velsavan.popscoreup.clickText
import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.RoomScoreStore
import com.velsavan.popscoreup.data.SettingsStore
import com.velsavan.popscoreup.data.scoresJson
import com.velsavan.popscoreup.engine.DeepSyncStore
import com.velsavan.popscoreup.launchApp
import com.velsavan.popscoreup.model.ScoresSnapshot
import com.velsavan.popscoreup.sampleSnapshot
import com.velsavan.popscoreup.seed
import com.velsavan.popscoreup.str
import com.velsavan.popscoreup.viewModel
import com.velsavan.popscoreup.waitForText
import com.velsavan.popscoreup.waitTurning
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 9: the settings, each reaching what it sets. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SettingsTest {
    private val site = SiteRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(site).around(compose)

    private val store get() = RoomScoreStore(appContext, AppDatabase.getInstance(appContext).snapshotDao())

    @Test
    fun oneCompactColumnChangesTheDashboardCards() {
        seed()
        compose.launchApp()
        compose.clickText(str(R.string.nav_settings))
        // The version is shown as its name followed by its code in parentheses.
        compose.onNodeWithText("Version 1.2 (3)").assertExists()
        compose.onNodeWithText(str(R.string.settings_about_fan_project)).assertExists()
        // The density option stays hidden until one column is chosen.
        compose.onAllNodesWithText(str(R.string.settings_card_density)).assertCountEquals(0)
        compose.clickText(str(R.string.settings_one_column))
        compose.clickText(str(R.string.settings_density_compact))
        compose.clickText(str(R.string.nav_dashboard))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bitter Rain") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // One card a row, and compact cards leave the genre out.
        val cards = listOf("Aurora Line", "Bitter Rain", "Crystal Gate").map {
            compose.onNode(hasText(it) and hasClickAction()).fetchSemanticsNode().boundsInRoot
        }
        // Each card ends at or above the top of the next, so the three stack in a single column.
        assertTrue(cards[0].bottom <= cards[1].top && cards[1].bottom <= cards[2].top)
        // Compact cards leave out the sample's genre text entirely.
        compose.onAllNodes(hasText("Trance Pop")).assertCountEquals(0)
    }

    @Test
    fun dailySyncSchedulesTheWorkerAndAutoResumeIsStored() {
        compose.launchApp()
        compose.clickText(str(R.string.nav_settings))
        val work = WorkManager.getInstance(appContext)
        // Switch 0 is daily sync and switch 1 is auto-resume, taken in the order they appear on
        // screen.
        toggle(0, on = true)
        // single also asserts one entry under periodic_sync; after cancelling, that same entry
        // reads CANCELLED.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("periodic_sync").get().single().state)
        toggle(0, on = false)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("periodic_sync").get().single().state)

        // Auto-resume starts on, so a single click turns it off.
        toggle(1, on = false)
        assertFalse(runBlocking { SettingsStore(appContext).autoResumeOnOpen.first() })
    }

    /** Flips the [index]th switch and waits until the stored setting shows it [on]. */
    private fun toggle(index: Int, on: Boolean) {
        compose.onAllNodes(isToggleable())[index].performClick()
        compose.waitUntil(10_000) {
            // Each pass looks the switch up again, and runCatching turns a failed assertion into
            // another poll until the timeout.
            runCatching { compose.onAllNodes(isToggleable())[index].apply { if (on) assertIsOn() else assertIsOff() } }.isSuccess
        }
    }

    @Test
    fun exportSharesTheSnapshotAndImportRestoresItWhileAMalformedFileChangesNothing() {
        seed()
        val scenario = compose.launchApp()
        compose.clickText(str(R.string.nav_settings))
        compose.clickText(str(R.string.settings_export_scores))
        val app = shadowOf(appContext as android.app.Application)
        // Export starts the chooser asynchronously, so the test waits until some activity has been
        // started.
        compose.waitTurning { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        // The chooser wraps the share intent in EXTRA_INTENT, and the share intent carries the
        // file's content URI in EXTRA_STREAM.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("content", uri.scheme)
        val exported = appContext.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        // The exported text decodes back to exactly the seeded snapshot.
        assertEquals(sampleSnapshot(), scoresJson.decodeFromString(ScoresSnapshot.serializer(), exported))

        // Another snapshot replaces it; importing the exported file brings the sample back.
        runBlocking { store.saveSnapshot(sampleSnapshot().copy(songs = emptyList(), totalSongs = 0)) }
        importFile(scenario, uri)
        compose.waitTurning { runBlocking { store.loadSnapshot() } == sampleSnapshot() }

        // getUriForFile throws for any path outside the provider's roots, so the truncated JSON
        // goes in the same exports folder.
        val bad = File(File(appContext.cacheDir, "exports"), "bad.json").apply { writeText("{\"scraped_at\": 1") }
        importFile(scenario, FileProvider.getUriForFile(appContext, "com.velsavan.popscoreup.fileprovider", bad))
        compose.waitForText("Import failed", substring = true)
        // A failed import leaves the stored snapshot as it was.
        assertEquals(sampleSnapshot(), runBlocking { store.loadSnapshot() })
    }

    /**
     * No picker appears: the pending request-for-result is answered with RESULT_OK and the URI as
     * its data.
     */
    private fun importFile(scenario: androidx.test.core.app.ActivityScenario<com.velsavan.popscoreup.MainActivity>, uri: android.net.Uri) {
        compose.clickText(str(R.string.settings_import_scores))
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }

    @Test
    fun deepSyncRunsADeepSyncThatCancelStops() {
        // A completed deep sync is recorded before launch, so the DEEP run that follows has to
        // come from the settings button.
        site.signIn()
        seed()
        DeepSyncStore.create(appContext).markCompleted()
        val scenario = compose.launchApp()
        compose.clickText(str(R.string.nav_settings))
        compose.clickText(str(R.string.settings_deep_sync))
        // An empty phase argument and a substring match let the wait pass on whichever phase the
        // DEEP run shows.
        compose.waitForText(str(R.string.sync_phase_with_mode, "DEEP", ""), substring = true, timeoutMs = 30_000)
        compose.clickText(str(R.string.action_cancel))
        // Once cancelled, the start button returns and the phase is back to IDLE.
        compose.waitForText(str(R.string.sync_start))
        assertEquals(com.velsavan.popscoreup.engine.SyncPhase.IDLE, scenario.viewModel.syncProgress.value.phase)
    }
}
