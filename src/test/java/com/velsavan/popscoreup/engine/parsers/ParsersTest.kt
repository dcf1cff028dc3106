/*
 * Runs each HTML parser on pages served over HTTP by a local PlayerSite built from a data file,
 * and checks the fields it extracts. The site starts once for the whole class, and its login URL
 * is fetched once to obtain a session cookie. page sends that cookie with each request unless
 * signedIn is false. Parsers that resolve links are given the page URL, so the links they return
 * come out absolute under base.
 */
package com.velsavan.popscoreup.engine.parsers

import com.velsavan.popscoreup.model.ChartPlayStats
import com.velsavan.popscoreup.model.ProfileModePlays
import com.velsavan.popscoreup.model.ProfileSetting
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Path
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import stubs.PlayerSite

/** The parsers on the stand-in's pages, rendered from the shipped data file. */
class ParsersTest {
    companion object {
        /**
         * The path is resolved against the directory the tests run in.
         */
        private val site = PlayerSite(Path.of("stubs/site-data.tsv"))
        private lateinit var base: String
        /**
         * cookie holds only the name=value pair before the first ';' of Set-Cookie, which is the
         * form a Cookie request header expects.
         */
        private lateinit var cookie: String

        @BeforeClass @JvmStatic
        fun start() {
            // start returns the base URL that every page path is appended to.
            base = site.start()
            cookie = (URL(site.loginUrl()).openConnection() as HttpURLConnection).getHeaderField("Set-Cookie").substringBefore(';')
        }

        @AfterClass @JvmStatic
        fun stop() = site.stop()

        /**
         * Returns the body decoded as UTF-8 together with the URL it came from; an error status
         * would throw when inputStream is read.
         */
        fun page(path: String, signedIn: Boolean = true): Pair<String, URL> {
            val url = URL("$base/$path")
            val connection = url.openConnection() as HttpURLConnection
            if (signedIn) connection.setRequestProperty("Cookie", cookie)
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } to url
        }
    }

    @Test
    fun profilePageGivesThePlayerAndBothChartTables() {
        val (html, url) = page("playdata/index.html")
        val profile = PlaydataIndexParser.parse(html, url)
        val summary = profile.profile
        assertEquals("ミルフィ", summary.playerName)
        assertEquals("4172-0953-2861", summary.pFriendId)
        assertEquals("ルーミナ", summary.characterName)
        // The character image URL resolves onto the loopback host of the local site.
        assertTrue(summary.characterImageUrl!!.startsWith("http://127.0.0.1:"))
        assertEquals(52.34, summary.popnClassValue!!, 0.0)
        assertEquals(ProfileModePlays(812, 97, 213, 112), summary.modePlays)
        assertEquals(ProfileSetting("set_speed", "hs_3_8"), summary.settings!![0])
        assertEquals(ProfileSetting("set_random", "ミラー"), summary.settings!![2])
        assertEquals("2026-12-01 21:14", summary.lastPlayedAt)
        assertTrue(summary.passImageUrl!!.startsWith("$base/images/"))
        // The profile page yields five recent charts and five top charts.
        assertEquals(listOf(5, 5), listOf(profile.recentCharts.size, profile.topCharts.size))
        val nevi = profile.recentCharts.first()
        assertEquals(listOf("Nevi", "$base/playdata/mu_detail.html?no=2216"), listOf(nevi.title, nevi.detailUrl))
        // Scores run BIG, LIGHT, NORMAL, HYPER, EX: this song gives no BIG value at all, and 0 for
        // its two unplayed charts.
        assertEquals(listOf(null, 0, 0, 57980, 88219), listOf(nevi.big, nevi.light, nevi.normal, nevi.hyper, nevi.ex))
        assertEquals(listOf("i", "d"), listOf(nevi.hyperMedal, nevi.hyperRank))

        // Signed out, the same page still parses without throwing, but no player name comes back.
        assertNull(PlaydataIndexParser.parse(page("playdata/index.html", signedIn = false).first, url).profile.playerName)
    }

    @Test
    fun scorePageGivesSongsInChartOrderAndThePageCount() {
        // This is page 0 of the list for version -1.
        val (html, url) = page("playdata/mu_top.html?page=0&version=-1")
        val songs = ScorePageParser.parse(html, url)
        assertEquals(20, songs.size)
        // PageCountParser reads from the same HTML that the score list runs to 22 pages.
        assertEquals(22, PageCountParser.parse(html))
        val first = songs.first()
        assertEquals(listOf("Corte of Sofenbel", "ハイパー・ワルツEX", "Bello feat. オネキ"), listOf(first.title, first.genre, first.artist))
        assertEquals(listOf(null, 0, 0, 0, 0), listOf(first.big, first.light, first.normal, first.hyper, first.ex))
        // single also asserts that exactly one row carries this detail URL.
        val played = songs.single { it.detailUrl == "$base/playdata/mu_detail.html?no=1028" }
        assertEquals(listOf(89879, 55421), listOf(played.normal, played.ex))
        assertEquals(listOf("e", "a1_plus", "h", "d"), listOf(played.normalMedal, played.normalRank, played.exMedal, played.exRank))
        // Samar Rasa gives 0 for BIG, where the first song gave null.
        assertEquals(0, songs.single { it.title == "Samar Rasa" }.big)
    }

    @Test
    fun detailPageGivesCountsAndOptionsPerChart() {
        // DetailPageParser takes only the HTML, since it resolves no links.
        val stats = DetailPageParser.parse(page("playdata/mu_detail.html?no=1028").first)
        assertEquals(
            ChartPlayStats(7, 32, 0, 0, 4, 618, 157, 43, 11, listOf("HS 3.2", "S-ランダム")),
            stats.normal,
        )
        // An unplayed chart shows dashes and no saved option; a missing chart gives empty stats.
        assertEquals(ChartPlayStats.empty, stats.light)
        assertEquals(ChartPlayStats.empty, stats.big)
    }

    @Test
    fun musicListGivesMetadataWithLevelsAndJacket() {
        // The music list is fetched signed out, so it needs no session.
        val (html, url) = page("music/index.html?version=-1&page=0", signedIn = false)
        val rows = MusicListParser.parse(html, url)
        assertEquals(25, rows.size)
        assertEquals(17, PageCountParser.parse(html))
        val first = rows.first()
        assertEquals(listOf("ハイパー・ワルツEX", "Corte of Sofenbel", "Bello feat. オネキ"), listOf(first.genre, first.title, first.artist))
        assertEquals(listOf(15, 21, 32, 38), listOf(first.lightLevel, first.normalLevel, first.hyperLevel, first.exLevel))
        assertTrue(first.jacketUrl!!.startsWith("$base/images/p/img_binary"))
        assertNull(rows.single { it.title == "なにぬいい・ツアチ" }.exLevel)
        // Version 29 is split across two pages that together hold 30 rows; the earlier URL serves
        // as the base for both.
        assertEquals(30, MusicListParser.parse(page("music/index.html?version=29&page=0").first, url).size +
            MusicListParser.parse(page("music/index.html?version=29&page=1").first, url).size)
    }
}
