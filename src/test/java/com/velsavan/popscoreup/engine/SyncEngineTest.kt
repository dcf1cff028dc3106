package com.velsavan.popscoreup.engine

import com.sun.net.httpserver.HttpServer
import com.velsavan.popscoreup.SiteRule
import com.velsavan.popscoreup.appContext
import com.velsavan.popscoreup.fastSync
import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.RoomScoreStore
import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.ScoresSnapshot
import com.velsavan.popscoreup.model.Song
import com.velsavan.popscoreup.offMain
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: the sync engine against the stand-in site (no pause between requests, for speed). */
@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    @get:Rule
    val site = SiteRule()

    /**
     * Getters, so each use takes the instance current after SiteRule's reset.
     */
    private val database get() = AppDatabase.getInstance(appContext)
    private val store get() = RoomScoreStore(appContext, database.snapshotDao())

    private fun sync(onStep: (SyncProgress) -> Unit = {}) = fastSync(onStep)

    private fun saved(): ScoresSnapshot = offMain { store.loadSnapshot() }!!
    /**
     * Finds a song by the number ending its detail URL; single throws when none or several match.
     */
    private fun ScoresSnapshot.song(no: Int): Song = songs.single { it.detailUrl.endsWith("mu_detail.html?no=$no") }

    @Test
    fun firstSyncIsDeepThenAnUnchangedSiteIsNoopAndTwoNewScoresAreQuick() {
        site.signIn()
        // With nothing stored, the first sync is DEEP and walks the whole site.
        val deep = sync().last()
        assertEquals(SyncPhase.COMPLETED, deep.phase)
        assertEquals(SyncMode.DEEP, deep.syncMode)
        val first = saved()
        assertEquals(424, first.songs.size)
        val played = first.song(1028)
        // Song 1028's levels across the grid charts, read during the deep sync.
        assertEquals(listOf(10, 22, 39, 49), Song.gridDifficulties.map { played.level(it) })
        assertEquals("old", played.classPool)
        assertEquals("new", first.song(1042).classPool)
        assertEquals(89879, played.normal)
        assertEquals(32, played.playCount(ChartDifficulty.NORMAL))
        assertEquals(7, played.clearCount(ChartDifficulty.NORMAL))
        assertEquals(618, played.judgementCounts(ChartDifficulty.NORMAL).cool)
        assertEquals(listOf("HS 3.2", "S-ランダム"), played.optionSettings(ChartDifficulty.NORMAL))
        // jacketUrl is a file URI into JacketCache, and the file must hold bytes.
        assertTrue(File(URI(played.jacketUrl!!)).length() > 0)
        assertFalse(DeepSyncStore.create(appContext).isDue())
        // A completed sync leaves no checkpoint behind.
        assertNull(offMain { database.checkpointDao().getCheckpoint() })

        // An unchanged site makes the next sync NOOP, with the songs kept as they were.
        assertEquals(SyncMode.NOOP, sync().last().syncMode)
        assertEquals(first.songs, saved().songs)

        // The edits raise one HYPER score to 61234, one LIGHT score to 97000 and the profile's
        // NORMAL plays from 812 to 814, as checked below.
        site.editData {
            it.replace("32:57980:i", "32:61234:i").replace("12:96358:b", "12:97000:b")
                .replace("\t812\t97\t", "\t814\t97\t")
        }
        val quick = sync().last()
        assertEquals(SyncPhase.COMPLETED, quick.phase)
        assertEquals(SyncMode.QUICK, quick.syncMode)
        val after = saved()
        assertEquals(61234, after.song(2216).hyper)
        assertEquals(97000, after.song(2186).light)
        assertEquals(814, after.profile!!.profile.modePlays!!.normal)
        // A song the edit did not touch stays identical after the quick sync.
        assertEquals(first.song(1028), after.song(1028))
    }

    @Test
    fun aSyncStoppedPartWayLeavesACheckpointThatTheNextOneResumes() {
        site.signIn()
        // The callback stops the server when the scores phase reports page 9, so the following
        // request is refused and the sync fails.
        val failed = sync { if (it.phase == SyncPhase.SCORES && it.currentPage == 9) site.site.stop() }.last()
        assertEquals(SyncPhase.FAILED, failed.phase)
        assertEquals(SyncFailureKind.TRANSIENT, failed.failureKind)
        val checkpoint = offMain { database.checkpointDao().getCheckpoint() }
        assertEquals(9, checkpoint!!.pageNum)
        assertEquals(180, checkpoint.songCount)

        site.site.start()
        val steps = sync()
        // The resumed sync's first scores step is page 9, not page 1.
        assertEquals(9, steps.first { it.phase == SyncPhase.SCORES }.currentPage)
        assertEquals(SyncPhase.COMPLETED, steps.last().phase)
        assertEquals(424, saved().songs.size)
        assertNotNull(saved().song(2270)) // the last song, on the last page
    }

    @Test
    fun aLoggedOutSiteFailsWithAuthentication() {
        // No signIn, so the request carries no session cookie.
        val last = sync().last()
        assertEquals(SyncPhase.FAILED, last.phase)
        assertEquals(SyncFailureKind.AUTHENTICATION, last.failureKind)
    }

    @Test
    fun aPageInShiftJisIsReadAsShiftJis() {
        val page = "<html><body>プレーヤー名</body></html>"
        // Port 0 lets the system pick a free port, read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = page.toByteArray(charset("Shift_JIS"))
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            assertEquals(page, offMain { EAmuseClient(appContext).fetchPage("http://127.0.0.1:${server.address.port}/") })
        } finally {
            // Stopped in finally so the server closes even when the assertion fails.
            server.stop(0)
        }
    }
}
