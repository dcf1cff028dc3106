/*
 * Drives the dashboard over the seeded three-song sample. It checks the grid layout, recovery from
 * an unreadable stored snapshot, search, the failed-only filter, the best-score sort and the
 * detail sheet with its outside link. A card is found as a clickable node carrying its title. Two
 * cards share a row exactly when the tops of their bounds in the root match. launchSeeded waits
 * for Crystal Gate, the card in the second row.
 */
package com.velsavan.popscoreup.ui

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.SAMPLE_DETAIL
import com.velsavan.popscoreup.SiteRule
import com.velsavan.popscoreup.appContext
import com.velsavan.popscoreup.clickText
import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.SnapshotEntity
import com.velsavan.popscoreup.launchApp
import com.velsavan.popscoreup.seed
import com.velsavan.popscoreup.str
import com.velsavan.popscoreup.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 2 to 4: the dashboard, its search, filter and sort, and the song detail sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp") // tall enough for the summary and every card at once
class DashboardTest {
    private val site = SiteRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(site).around(compose)

    /**
     * Requiring a click action keeps other text carrying the same title from matching.
     */
    private fun card(title: String) = compose.onNode(hasText(title) and hasClickAction())
    private fun top(title: String) = card(title).fetchSemanticsNode().boundsInRoot.top
    /**
     * Unlike an assertion, shown never fails, so it can serve as a waitUntil condition.
     */
    private fun shown(title: String) = compose.onAllNodes(hasText(title) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()

    private fun launchSeeded() {
        seed()
        compose.launchApp()
        compose.waitUntil(10_000) { shown("Crystal Gate") }
    }

    @Test
    fun showsProfileDistributionAndSongsInTwoColumns() {
        launchSeeded()
        compose.onNodeWithText("Tester").assertExists()
        compose.onNodeWithText(str(R.string.profile_friend_id, "1234-5678")).assertExists()
        compose.onNodeWithText(str(R.string.score_distribution_title)).assertExists()
        // The odd third card sits alone in a row below the first two.
        assertEquals(top("Aurora Line"), top("Bitter Rain"))
        assertTrue(top("Crystal Gate") > top("Aurora Line"))
    }

    @Test
    fun aFailedLoadOffersRetry() {
        // "{" is not valid JSON, so loading the stored snapshot fails and the dashboard shows its
        // load-failed message.
        runBlocking { AppDatabase.getInstance(appContext).snapshotDao().upsert(SnapshotEntity(json = "{", savedAt = "now")) }
        compose.launchApp()
        compose.waitForText(str(R.string.dashboard_load_failed))
        // Seeding after the failure gives the retry a valid snapshot to read.
        seed()
        compose.clickText(str(R.string.action_retry))
        compose.waitUntil(10_000) { shown("Aurora Line") }
    }

    @Test
    fun searchNarrowsTheGrid() {
        launchSeeded()
        // onNode fails unless exactly one node takes text input, so this reaches the search field.
        compose.onNode(hasSetTextAction()).performTextInput("CHIP")
        compose.waitUntil(10_000) { !shown("Aurora Line") }
        assertTrue(shown("Crystal Gate"))
    }

    @Test
    fun filterKeepsOnlyFailedSongs() {
        launchSeeded()
        compose.onNodeWithContentDescription(str(R.string.action_filter)).performClick()
        compose.clickText(str(R.string.filter_failed))
        // Only Bitter Rain remains, which makes it the sample's one failed song.
        compose.waitUntil(10_000) { !shown("Aurora Line") && !shown("Crystal Gate") }
        assertTrue(shown("Bitter Rain"))
    }

    @Test
    fun sortByBestScoreReordersTheGrid() {
        launchSeeded()
        compose.onNodeWithContentDescription(str(R.string.action_sort)).performClick()
        compose.clickText(str(R.string.sort_best))
        // 98500, 88000, 72000: Crystal Gate moves up beside Aurora Line.
        compose.waitUntil(10_000) { top("Crystal Gate") == top("Aurora Line") }
        // Bitter Rain, with the lowest best score, drops to the second row.
        assertTrue(top("Bitter Rain") > top("Aurora Line"))
    }

    @Test
    fun aTappedCardOpensItsSheetWithThatSongsNumbers() {
        launchSeeded()
        card("Aurora Line").performClick()
        // The sheet shows Aurora Line's 12 plays, which match its 10 clears plus 2 fails.
        compose.waitForText(str(R.string.song_play_count, 12))
        for (text in listOf(
            str(R.string.song_clear_fail_counts, 10, 2), str(R.string.song_full_combo_count, 3),
            str(R.string.judgement_cool, 800), str(R.string.song_last_options, "HS 3.5, MIRROR"),
        )) compose.onNodeWithText(text).assertExists()
        // The link is checked through the intent Robolectric records, so no browser opens.
        compose.clickText(str(R.string.song_open_eamusement))
        val opened = shadowOf(appContext as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The opened URL is SAMPLE_DETAIL followed by the song's number, 1.
        assertEquals(SAMPLE_DETAIL + "1", opened.dataString)
    }
}
