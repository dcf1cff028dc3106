/*
 * Covers two startup paths. The first reads res/xml/shortcuts.xml, rebuilds the shortcut's intent
 * from its action and target attributes, launches the app with it, and waits until the sync leaves
 * IDLE and PREFLIGHT. The second stops the site once a sync reaches scores page 9, so the sync
 * ends partway, then restarts the site. It opens the app with auto-resume off to check that the
 * checkpoint is found but the sync stays idle, then resumes the activity with auto-resume on to
 * check that the sync continues at page 9.
 */
package com.velsavan.popscoreup

import android.content.Intent
import android.content.res.XmlResourceParser
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import com.velsavan.popscoreup.data.SettingsStore
import com.velsavan.popscoreup.engine.SyncPhase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 12 and 13: the sync-now shortcut, and resuming a saved checkpoint on open. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val site = SiteRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(site).around(compose)

    @Test
    fun theShortcutsIntentOpensMainActivityWhichStartsASync() {
        site.signIn()
        // The namespace the android: attributes in the shortcut XML are read under.
        val android = "http://schemas.android.com/apk/res/android"
        val xml = appContext.resources.getXml(R.xml.shortcuts)
        var intent: Intent? = null
        // Walks every start tag, checks each shortcut's short label, and keeps the intent from the
        // last intent tag it finds.
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.eventType != XmlResourceParser.START_TAG) continue
            if (xml.name == "shortcut") assertEquals(R.string.shortcut_sync_now, xml.getAttributeResourceValue(android, "shortcutShortLabel", 0))
            if (xml.name == "intent") {
                intent = Intent(xml.getAttributeValue(android, "action"))
                    .setClassName(xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"))
            }
        }
        // The !! fails the test if the XML held no intent tag.
        val viewModel = compose.launchApp(intent!!).viewModel
        compose.waitTurning { viewModel.syncProgress.value.phase !in setOf(SyncPhase.IDLE, SyncPhase.PREFLIGHT) }
        // Cancelled so the started sync does not keep running past the test.
        viewModel.cancelSync()
    }

    @Test
    fun aSavedCheckpointResumesWhenTheAppOpensUnlessAutoResumeIsOff() {
        site.signIn()
        fastSync { if (it.phase == SyncPhase.SCORES && it.currentPage == 9) site.site.stop() }
        site.site.start()
        val settings = SettingsStore(appContext)
        // Turned off before launch so the first resume already sees auto-resume off.
        runBlocking { settings.setAutoResumeOnOpen(false) }
        val scenario = compose.launchApp()
        val viewModel = scenario.viewModel
        compose.waitTurning { viewModel.isLoggedIn.value && viewModel.hasCheckpoint.value }
        // Waits a second off the main thread to give a wrongly started resume time to show; the
        // phase still being IDLE then means none started.
        offMain { Thread.sleep(1_000) }
        assertEquals(SyncPhase.IDLE, viewModel.syncProgress.value.phase)

        runBlocking { settings.setAutoResumeOnOpen(true) }
        // Stepping down to STARTED and back to RESUMED runs onResume again, which calls
        // onActivityResume with auto-resume now on.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitTurning(60_000) { viewModel.syncProgress.value.phase == SyncPhase.SCORES }
        // Page 9 shows the sync picked up from the checkpoint where the site was stopped.
        assertEquals(9, viewModel.syncProgress.value.currentPage)
        viewModel.cancelSync()
    }
}
