/*
 * Opens login from the Sync screen and drives its WebView by hand through Robolectric's shadow,
 * since no page really loads. The test calls onPageFinished itself, then answers the script the
 * screen evaluated with page text fetched directly from the local site. A logged-out page must
 * leave the screen showing not-logged-in with no session cookie. Signing in through Browser must
 * then store the cookie and start a sync that moves past IDLE and PREFLIGHT without failing.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.velsavan.popscoreup.Browser
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.SiteRule
import com.velsavan.popscoreup.clickText
import com.velsavan.popscoreup.engine.EAmuseClient
import com.velsavan.popscoreup.engine.SessionStore
import com.velsavan.popscoreup.engine.SyncPhase
import com.velsavan.popscoreup.launchApp
import com.velsavan.popscoreup.str
import com.velsavan.popscoreup.viewModel
import com.velsavan.popscoreup.waitTurning
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: LoginScreen completes only on a logged-in page with the session cookie present. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val site = SiteRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(site).around(compose)

    @Test
    fun signInOnTheSyncScreenCompletesAndStartsASync() {
        val scenario = compose.launchApp()
        compose.clickText(str(R.string.nav_sync))
        compose.clickText(str(R.string.sync_login_action))
        scenario.onActivity { activity ->
            val webView = Browser.findWebView(activity.window.decorView)!!
            val shadow = shadowOf(webView)
            assertTrue(shadow.lastLoadedUrl == EAmuseClient.PLAYDATA_INDEX_URL)

            // The page without a session is the logged-out page: the screen stays.
            shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
            // JSONObject.quote turns the HTML into a JSON string literal, the form
            // evaluateJavascript hands back for a string result.
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(URL(shadow.lastLoadedUrl).readText()))
            compose.waitForIdle()
            compose.onNodeWithText(str(R.string.login_status_not_logged_in)).assertExists()
            assertFalse(SessionStore.hasSessionCookie())

            // Calling signIn inside onActivity keeps the WebView work on the main thread.
            Browser.signIn(site.site, webView)
        }
        compose.waitForIdle()
        assertTrue(SessionStore.hasSessionCookie())
        val viewModel = scenario.viewModel
        // The sync counts as started once its phase has moved past IDLE and PREFLIGHT.
        compose.waitTurning { viewModel.syncProgress.value.phase !in setOf(SyncPhase.IDLE, SyncPhase.PREFLIGHT) }
        assertTrue(viewModel.syncProgress.value.phase != SyncPhase.FAILED)
        // Cancelling stops the sync so it does not keep running past the test.
        viewModel.cancelSync()
    }
}
