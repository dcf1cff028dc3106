/*
 * Plain JVM tests, with no Robolectric runner, of SongFiltering, ScoreDistribution,
 * PopnClassAdapter and PopnClassCalculator. Most cases use the three sample songs, sometimes with
 * one copied song added to reach a case, so each expectation is traced from sampleSnapshot's
 * fields and changes with them. The class-point tests instead build PopnClassChartInput values
 * directly to check the published points, the per-song best chart, the pool limits and the final
 * class arithmetic.
 */
package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.DifficultyFocus
import com.velsavan.popscoreup.model.FilterMode
import com.velsavan.popscoreup.model.FilterState
import com.velsavan.popscoreup.model.ScoreDistribution
import com.velsavan.popscoreup.model.Song
import com.velsavan.popscoreup.model.SortKey
import com.velsavan.popscoreup.popnclass.PopnClassAdapter
import com.velsavan.popscoreup.popnclass.PopnClassCalculator
import com.velsavan.popscoreup.popnclass.PopnClassChartInput
import com.velsavan.popscoreup.popnclass.PopnClassMedal
import com.velsavan.popscoreup.popnclass.PopnClassPool
import com.velsavan.popscoreup.popnclass.difficulty
import com.velsavan.popscoreup.sampleSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the dashboard and the class screen rest on: filtering, distribution and class points. */
class LibraryRulesTest {
    /**
     * Aurora: LIGHT 91000, NORMAL 98500, HYPER 0, levels 12/24/33, pool "new". Bitter: LIGHT 0,
     * NORMAL 72000, HYPER 45000, EX 0, levels 8/20/35/44, pool "old". Crystal: NORMAL 88000,
     * levels 5/18/30, no pool.
     */
    private val songs = sampleSnapshot().songs // Aurora Line, Bitter Rain, Crystal Gate
    private fun titles(list: List<Song>) = list.map { it.title }
    /**
     * Defaults to no search, the default FilterState and title order, and returns only the titles.
     */
    private fun filter(search: String = "", state: FilterState = FilterState(), sort: SortKey = SortKey.TITLE) =
        titles(SongFiltering.filterAndSort(songs, search, state, sort))

    @Test
    fun filteringMatchesSearchModesFocusAndLevels() {
        // Search ignores surrounding spaces and case, and matches genre ("Dark Rock") as well as
        // artist ("Ren Ito").
        assertEquals(listOf("Bitter Rain"), filter(" dark "))
        assertEquals(listOf("Crystal Gate"), filter("REN ito"))
        // Bitter Rain's unplayed charts are LIGHT and EX; only BIG is left out of UNPLAYED.
        val onlyBig = songs[0].copy(title = "Big", light = 1, hyper = 1, big = 0)
        // The copy of Aurora scores every grid chart except BIG, which is 0, and is left out.
        assertEquals(listOf("Aurora Line", "Bitter Rain", "Crystal Gate"),
            titles(SongFiltering.filterAndSort(songs + onlyBig, "", FilterState(FilterMode.UNPLAYED), SortKey.TITLE)))
        // Only Aurora has a LIGHT score and medal; the other two score 0 on LIGHT.
        assertEquals(listOf("Aurora Line"), filter(state = FilterState(FilterMode.CLEARED, DifficultyFocus.LIGHT)))
        assertEquals(emptyList<String>(), filter(state = FilterState(FilterMode.CLEARED, DifficultyFocus.HYPER)))
        assertEquals(listOf("Bitter Rain"), filter(state = FilterState(FilterMode.FAILED)))
        // A level filter with a focus also needs the chart to exist: Aurora Line has no EX chart.
        assertEquals(listOf("Bitter Rain"), filter(state = FilterState(difficulty = DifficultyFocus.EX, level = 44)))
        // With no focus a level matches any chart: Aurora's HYPER is level 33.
        assertEquals(listOf("Aurora Line"), filter(state = FilterState(level = 33)))
        // An EX focus alone keeps only songs that have an EX chart, here Bitter at level 44.
        assertEquals(listOf("Bitter Rain"), filter(state = FilterState(difficulty = DifficultyFocus.EX)))
    }

    @Test
    fun sortingOrdersByEachKey() {
        // Highest score first: Aurora 98500, Crystal 88000, Bitter 72000.
        assertEquals(listOf("Aurora Line", "Crystal Gate", "Bitter Rain"), filter(sort = SortKey.BEST))
        assertEquals(listOf("Aurora Line", "Bitter Rain", "Crystal Gate"), filter(sort = SortKey.PLAYED))
        // Best rank first: S (Aurora), AA (Crystal), A (Bitter).
        assertEquals(listOf("Aurora Line", "Crystal Gate", "Bitter Rain"), filter(sort = SortKey.RANK))
        // Alphabetical by genre: Chiptune, Dark Rock, Trance Pop.
        assertEquals(listOf("Crystal Gate", "Bitter Rain", "Aurora Line"), filter(sort = SortKey.GENRE))
        // Hardest grid chart: 30, 33, 44; with an EX focus songs without EX go last.
        assertEquals(listOf("Crystal Gate", "Aurora Line", "Bitter Rain"), filter(sort = SortKey.LEVEL))
        // Only Bitter has EX (44); the two without EX follow it.
        assertEquals(listOf("Bitter Rain", "Aurora Line", "Crystal Gate"),
            filter(state = FilterState(FilterMode.PLAYED, DifficultyFocus.EX), sort = SortKey.LEVEL))
    }

    @Test
    fun distributionCountsGridChartsInRankAndMedalOrder() {
        // A copy of Aurora with only BIG scored (90000, rank "s", medal "a") and no grid ranks or
        // medals, so the counts below show BIG is not counted: S stays at 1.
        val withBig = songs + songs[0].copy(title = "Big only", light = null, normal = null, hyper = null, big = 90000, bigRank = "s", bigMedal = "a", lightMedal = null, normalMedal = null, lightRank = null, normalRank = null)
        val ranks = ScoreDistribution.rankBuckets(withBig)
        assertEquals("e", ranks.first().id)
        assertEquals("S+", ranks.last().label)
        // Five ranked grid charts (Aurora LIGHT and NORMAL, Bitter NORMAL and HYPER, Crystal
        // NORMAL) give one each; empty buckets are also returned, hence the count filter.
        assertEquals(mapOf("AAA" to 1, "S" to 1, "A" to 1, "C" to 1, "AA" to 1), ranks.filter { it.count > 0 }.associate { it.label to it.count })
        val medals = ScoreDistribution.medalBuckets(withBig)
        // Medal buckets come back one per entry of medalOrder, in that order.
        assertEquals(ScoreDistribution.medalOrder.map { it.toString() }, medals.map { it.id })
        assertEquals(mapOf("FAILED" to 1, "ASSIST" to 1, "CLEAR+" to 1, "CLEAR" to 1, "FULL COMBO" to 1), medals.filter { it.count > 0 }.associate { it.label to it.count })
    }

    @Test
    fun classInputsKeepEligibleChartsAndListSongsWithoutAPool() {
        val result = PopnClassAdapter.makeInputs(songs + songs[2].copy(title = "Again"))
        // Crystal Gate has no pool; its copy shares the detail URL, so it is listed once.
        assertEquals(listOf("Crystal Gate"), result.unresolvedPoolSongTitles)
        // Only charts with a positive score become inputs: Aurora's HYPER and Bitter's LIGHT and
        // EX score 0, and Crystal has no pool; each chartID is the detail URL plus "#" and the
        // difficulty.
        assertEquals(
            listOf("${songs[0].detailUrl}#light", "${songs[0].detailUrl}#normal", "${songs[1].detailUrl}#normal", "${songs[1].detailUrl}#hyper"),
            result.inputs.map { it.chartID },
        )
        assertEquals(ChartDifficulty.HYPER, result.inputs.last().difficulty())
        // Bitter's HYPER medal becomes FAILED.
        assertEquals(PopnClassMedal.FAILED, result.inputs.last().medal)
    }

    @Test
    fun classPointsFollowTheFormulaAndCountTheBestChartPerSongUpToEachPoolsLimit() {
        // chartID is "s<song>#<chart>" and songID "s<song>", so charts of one song share a songID.
        fun input(song: Int, chart: String, level: Int, score: Int, medal: PopnClassMedal, pool: PopnClassPool = PopnClassPool.CURRENT) =
            PopnClassChartInput("s$song#$chart", "s$song", pool, level, score, medal)
        val top = PopnClassCalculator.calculate(listOf(input(1, "ex", 50, 100_000, PopnClassMedal.PERFECT)))
        // A level 50 PERFECT at 100000 publishes 20000 hundredths; at 49999 it publishes 0, and
        // level 51 gives no ranked chart.
        assertEquals(20_000, top.rankedCharts.single().publishedHundredths)
        assertEquals(0, PopnClassCalculator.calculate(listOf(input(1, "ex", 50, 49_999, PopnClassMedal.PERFECT))).rankedCharts.single().publishedHundredths)
        assertTrue(PopnClassCalculator.calculate(listOf(input(1, "ex", 51, 90_000, PopnClassMedal.PERFECT))).rankedCharts.isEmpty())

        // 22 current songs (two charts for song 0) and one legacy song.
        val inputs = (0 until 22).map { input(it, "hyper", 40, 90_000 - it * 100, PopnClassMedal.NORMAL_CLEAR) } +
            input(0, "ex", 45, 95_000, PopnClassMedal.FULL_COMBO) + input(99, "ex", 30, 80_000, PopnClassMedal.EASY_CLEAR, PopnClassPool.LEGACY)
        val result = PopnClassCalculator.calculate(inputs)
        val selected = result.selectedCharts
        // 21 selected: s0's EX replaces its HYPER, s1 to s19 bring the current pool to 20, and s99
        // is the one legacy song, so s20 and s21 drop out.
        assertEquals(21, selected.size)
        // s0's EX at 95000 with a full combo is worth the most, so it comes first.
        assertEquals("s0#ex", selected.first().input.chartID)
        assertTrue(selected.none { it.input.chartID == "s0#hyper" || it.input.songID == "s20" || it.input.songID == "s21" })
        val current = selected.filter { it.input.pool == PopnClassPool.CURRENT }.sumOf { it.publishedHundredths }
        val legacy = selected.filter { it.input.pool == PopnClassPool.LEGACY }.sumOf { it.publishedHundredths }
        assertEquals(current / 6000.0, result.currentContribution, 1e-9)
        assertEquals(legacy / 6000.0, result.legacyContribution, 1e-9)
        // Each pool's hundredths over 6000 give its contribution; the class divides the total by
        // 60 in whole numbers, then by 100, so 123456 becomes 2057 and 20.57.
        assertEquals(((current + legacy) / 60) / 100.0, result.displayedClass, 1e-9)
        assertEquals(1, result.rankedCharts.single { it.input.chartID == "s0#ex" }.overallRank)
    }
}
