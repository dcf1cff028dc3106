/*
 * Launches the app and checks that it opens on the empty dashboard, that navigation is a bottom
 * bar at the default size and a side rail at 700dp wide, and that choosing each destination shows
 * that screen's empty or default text. Layout is judged from bounds in the root: the settings item
 * sitting below the dashboard text means a bottom bar, and sitting to its left means a rail.
 */
package com.velsavan.popscoreup

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 1: start and navigate. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = SiteRule()
    private val compose = createEmptyComposeRule()

    /**
     * site is the outer rule, so it is set up before the compose rule and torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(site).around(compose)

    @Test
    fun startsOnTheDashboardAndOpensEachDestinationFromTheBottomBar() {
        compose.launchApp()
        compose.waitForText(str(R.string.dashboard_no_songs))
        // The settings item's top at or below the empty-dashboard text's bottom shows the
        // navigation is along the bottom.
        assertTrue(bounds(R.string.nav_settings).top >= bounds(R.string.dashboard_no_songs).bottom)
        openEachDestination()
    }

    private fun bounds(text: Int) = compose.onNodeWithText(str(text)).fetchSemanticsNode().boundsInRoot

    private fun openEachDestination() {
        compose.clickText(str(R.string.nav_class))
        compose.onNodeWithText(str(R.string.class_no_data)).assertExists()
        compose.clickText(str(R.string.nav_sync))
        // This test does not call site.signIn, and the sync screen is expected to show the
        // session-expired text.
        compose.onNodeWithText(str(R.string.sync_session_expired)).assertExists()
        compose.clickText(str(R.string.nav_settings))
        compose.onNodeWithText(str(R.string.settings_song_grid)).assertExists()
        // Ends back on the dashboard to show that returning there works too.
        compose.clickText(str(R.string.nav_dashboard))
        compose.onNodeWithText(str(R.string.dashboard_no_songs)).assertExists()
    }

    @Test
    @Config(qualifiers = "w700dp-h900dp")
    fun usesTheRailAt600dpAndWider() {
        compose.launchApp()
        compose.waitForText(str(R.string.dashboard_no_songs))
        // The settings item's right edge at or left of the dashboard text's left edge shows the
        // navigation is a rail on the side.
        assertTrue(bounds(R.string.nav_settings).right <= bounds(R.string.dashboard_no_songs).left)
        openEachDestination()
    }
}
