/*
 * Runs a full sync from the Sync screen against the local site while signed in. It expects a DEEP
 * run that reaches its SCORES phase and completes with 424 songs, which the dashboard then shows.
 * Signed out, the screen reports an expired session, and starting a sync asks for sign-in.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.SiteRule
import com.velsavan.popscoreup.clickText
import com.velsavan.popscoreup.launchApp
import com.velsavan.popscoreup.str
import com.velsavan.popscoreup.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: the Sync screen starts a sync and shows where it ends. */
@RunWith(RobolectricTestRunner::class)
class SyncScreenTest {
    private val site = SiteRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(site).around(compose)

    @Test
    fun aSyncStartedHereCompletesWithEverySong() {
        site.signIn()
        compose.launchApp()
        compose.clickText(str(R.string.nav_sync))
        compose.clickText(str(R.string.sync_start))
        // A full run scrapes every page of the site, which is why these waits are long.
        compose.waitForText(str(R.string.sync_phase_with_mode, "DEEP", "SCORES"), timeoutMs = 60_000)
        compose.waitForText(str(R.string.sync_completed, 424), timeoutMs = 240_000)
        compose.clickText(str(R.string.nav_dashboard))
        // The total of 424 songs also reaches the dashboard.
        compose.onNodeWithText("424").assertExists()
    }

    @Test
    fun aLoggedOutSyncAsksToSignIn() {
        compose.launchApp()
        compose.clickText(str(R.string.nav_sync))
        // The expired-session notice shows before any sync has been tried.
        compose.onNodeWithText(str(R.string.sync_session_expired)).assertExists()
        compose.clickText(str(R.string.sync_start))
        compose.waitForText(str(R.string.sync_login_required))
        compose.onNodeWithText(str(R.string.sync_login_action)).assertExists()
    }
}
