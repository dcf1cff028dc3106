/*
 * Checks three sync rules that need no network. The first is which mode SyncModePlanner picks,
 * comparing a freshly scraped profile with the stored snapshot. The second is which songs
 * SnapshotDiff sends for a detail-page fetch, and what it carries forward from the last snapshot.
 * The third is how a failure maps to a background retry or a final failure. Every fixture is built
 * from two songs: known has a NORMAL score, medal, rank and play count, and fresh has a NORMAL
 * score of 0. stored wraps both songs in a snapshot whose profile reports the given NORMAL play
 * total.
 */
package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.PlaydataProfile
import com.velsavan.popscoreup.model.PlayerProfileSummary
import com.velsavan.popscoreup.model.ProfileChartEntry
import com.velsavan.popscoreup.model.ProfileModePlays
import com.velsavan.popscoreup.model.ScoresSnapshot
import com.velsavan.popscoreup.model.Song
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules a sync rests on: mode planning, the snapshot diff and the background retry policy. */
class SyncRulesTest {
    /**
     * known is fully enriched with a play count of 3, so the diff selects it only when something
     * about it changes.
     */
    private val known = Song(title = "Known", genre = "g", artist = "a", normal = 90000, normalMedal = "e", normalRank = "a2", normalPlayCount = 3, detailUrl = "u1")
    /**
     * With a NORMAL score of 0, fresh counts as unplayed, and no case below selects it.
     */
    private val fresh = Song(title = "Fresh", genre = "g", artist = "a", normal = 0, detailUrl = "u2")

    /**
     * Only the NORMAL count is set, so the play total the planner compares equals that one number;
     * last defaults to t1, the same value stored uses.
     */
    private fun profile(normal: Int?, last: String = "t1", recent: List<ProfileChartEntry> = emptyList()) =
        PlaydataProfile(PlayerProfileSummary(modePlays = ProfileModePlays(normal = normal), lastPlayedAt = last), recent)

    private fun stored(plays: Int?) = ScoresSnapshot("t", "s", 1, profile = profile(plays), totalSongs = 2, songs = listOf(known, fresh))

    /**
     * A recent-chart row keyed by its detail URL, carrying only a NORMAL score.
     */
    private fun entry(url: String, normal: Int?) = ProfileChartEntry(1, "x", "g", url, normal = normal)

    @Test
    fun planPicksTheCheapestModeThatStaysCorrect() {
        // No stored snapshot, or a stored one with no profile, leaves nothing to compare against,
        // so the plan is DEEP.
        assertEquals(SyncMode.DEEP, SyncModePlanner.plan(profile(10), null).mode)
        assertEquals(SyncMode.DEEP, SyncModePlanner.plan(profile(10), stored(10).copy(profile = null)).mode)
        // An unknown play total gives FULL, and so does a total that fell from 10 to 9.
        assertEquals(SyncMode.FULL, SyncModePlanner.plan(profile(null), stored(10)).mode)
        assertEquals(SyncMode.FULL, SyncModePlanner.plan(profile(9), stored(10)).mode)
        // A total that grew from 10 to 16 with the same last-played time and no recent entries
        // also gives FULL.
        assertEquals(SyncMode.FULL, SyncModePlanner.plan(profile(16), stored(10)).mode)
        // Equal totals and an equal last-played time give NOOP.
        assertEquals(SyncMode.NOOP, SyncModePlanner.plan(profile(10), stored(10)).mode)
        // Same plays but a new last-played time: the recent entries decide.
        assertEquals(SyncMode.NOOP, SyncModePlanner.plan(profile(10, "t2", listOf(entry("u1", 90000))), stored(10)).mode)
        // A recent entry whose URL, u9, is not among the stored songs forces FULL.
        assertEquals(SyncMode.FULL, SyncModePlanner.plan(profile(12, "t2", listOf(entry("u9", 1))), stored(10)).mode)
        // u1 rose from 90000 to 95000 and u2 has a null score, so only u1 is reported as changed,
        // and the plan is QUICK even though plays grew by 5.
        val quick = SyncModePlanner.plan(profile(15, "t2", listOf(entry("u1", 95000), entry("u2", null))), stored(10))
        assertEquals(SyncMode.QUICK, quick.mode)
        assertEquals(listOf("u1"), quick.changedEntries.map { it.detailUrl })
        // totalPlays returns null when no mode count is known, and otherwise sums the known ones:
        // 4 + 2 = 6.
        assertNull(SyncModePlanner.totalPlays(ProfileModePlays()))
        assertEquals(6, SyncModePlanner.totalPlays(ProfileModePlays(normal = 4, time10 = 2)))
    }

    @Test
    fun diffSelectsPlayedSongsThatNeedTheirDetailPageAndCarriesTheRestForward() {
        // With no previous list, every played song is new: known is picked and fresh, at score 0,
        // is not.
        assertEquals(mapOf("u1" to SnapshotDiff.Reason.NEW_SONG), SnapshotDiff.compute(listOf(known, fresh), null).changed)

        // rescored differs from the previous known only in its score; unenriched keeps its score
        // but has no play count.
        val rescored = known.copy(normal = 91000)
        val unenriched = known.copy(detailUrl = "u3", normalPlayCount = null)
        val previous = listOf(known, unenriched, known.copy(detailUrl = "u4"), known.copy(detailUrl = "u5"))
        // Each selected URL gets one reason: u1's score changed, u3 was never enriched, u4 is
        // pending a retry, u5 was just played, and u6 is missing from previous. fresh stays out
        // because it is unplayed.
        val diff = SnapshotDiff.compute(
            listOf(rescored, fresh, unenriched, known.copy(detailUrl = "u4"), known.copy(detailUrl = "u5"), known.copy(detailUrl = "u6")),
            previous, recentPlayKeys = setOf("u5"), pendingRetryKeys = setOf("u4"),
        )
        assertEquals(
            mapOf(
                "u1" to SnapshotDiff.Reason.CHANGED, "u3" to SnapshotDiff.Reason.NEVER_ENRICHED,
                "u4" to SnapshotDiff.Reason.PENDING_RETRY, "u5" to SnapshotDiff.Reason.RECENT_PLAY,
                "u6" to SnapshotDiff.Reason.NEW_SONG,
            ),
            diff.changed,
        )

        // These scraped rows have no play counts. carryForward copies the previous play count into
        // rows outside changedKeys, so u1 gets 3 back, while u4 is a changed key and stays null.
        val scraped = listOf(known.copy(normalPlayCount = null), rescored.copy(detailUrl = "u4", normalPlayCount = null))
        val carried = SnapshotDiff.carryForward(scraped, previous, changedKeys = setOf("u4"))
        assertEquals(3, carried[0].playCount(ChartDifficulty.NORMAL))
        assertNull(carried[1].playCount(ChartDifficulty.NORMAL))
    }

    @Test
    fun failuresAreClassifiedAndOnlyTransientOnesRetryTwice() {
        assertEquals(SyncFailureKind.AUTHENTICATION, SyncFailureClassifier.classify(AuthenticationRequiredException("x")))
        assertEquals(SyncFailureKind.TRANSIENT, SyncFailureClassifier.classify(IOException("x")))
        assertEquals(SyncFailureKind.PERMANENT, SyncFailureClassifier.classify(IllegalStateException("x")))
        val retry = BackgroundSyncDecision.RETRY
        val failure = BackgroundSyncDecision.FAILURE
        // A transient failure gets RETRY on attempts 0 and 1 and FAILURE on attempt 2.
        assertEquals(listOf(retry, retry, failure), (0..2).map { BackgroundSyncPolicy.decisionFor(SyncFailureKind.TRANSIENT, it) })
        // Authentication, permanent and unclassified (null) failures all end at once, even on the
        // first attempt.
        assertEquals(failure, BackgroundSyncPolicy.decisionFor(SyncFailureKind.AUTHENTICATION, 0))
        assertEquals(failure, BackgroundSyncPolicy.decisionFor(SyncFailureKind.PERMANENT, 0))
        assertEquals(failure, BackgroundSyncPolicy.decisionFor(null, 0))
    }
}
