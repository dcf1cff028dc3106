package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.Song

/**
 * Compares an app-scraped song catalog with a reference catalog of the same songs and reports
 * the match rate per field.
 *
 * Songs are matched by `title|artist`.
 */
object ParityReporter {

    /** Difficulties whose *player score* (and per-difficulty medal) is compared. */
    private val scoreDifficulties = ChartDifficulty.entries

    /** Difficulties whose chart *level* is compared — the grid modes only. */
    private val levelDifficulties = Song.gridDifficulties

    /** Compare [actual] (app-scraped) against [expected] (reference). */
    fun computeParity(actual: List<Song>, expected: List<Song>): ParityReport {
        // Group by title|artist — several rows may share a key, so each key maps to a list.
        val actualGroups = actual.groupBy(::songKey)
        val expectedGroups = expected.groupBy(::songKey)
        // When a key repeats, only its first row in list order is compared; the other rows count
        // only toward the duplicate lists.
        val actualByKey = actualGroups.mapValues { it.value.first() }
        val expectedByKey = expectedGroups.mapValues { it.value.first() }
        // Sorted so the mismatch lines come out in a stable order by key.
        val common = (actualByKey.keys intersect expectedByKey.keys).sorted()

        val mismatches = mutableListOf<String>()
        var scoreMatch = 0
        var medalMatch = 0
        var levelMatch = 0
        var jacketMatch = 0

        for (key in common) {
            // Cannot fail, since every key in common came from both maps.
            val a = requireNotNull(actualByKey[key])
            val e = requireNotNull(expectedByKey[key])

            for (diff in scoreDifficulties) {
                val av = a.score(diff)
                val ev = e.score(diff)
                // Each common song adds one comparison per difficulty, so the total is common.size
                // * scoreDifficulties.size; with 10 songs and 5 difficulties that is 50.
                if (av == ev) scoreMatch++ else mismatches += "$key [$diff] score: actual=$av expected=$ev"
                val am = a.medal(diff)
                val em = e.medal(diff)
                if (am == em) medalMatch++ else mismatches += "$key [$diff] medal: actual=$am expected=$em"
            }
            for (diff in levelDifficulties) {
                val al = a.level(diff)
                val el = e.level(diff)
                if (al == el) levelMatch++ else mismatches += "$key [$diff] level: actual=$al expected=$el"
            }
            // Only presence is compared, not the URL itself; a blank string counts as absent, the
            // same as null.
            val aJ = isPresent(a.jacketUrl)
            val eJ = isPresent(e.jacketUrl)
            if (aJ == eJ) jacketMatch++ else mismatches += "$key jacket presence: actual=$aJ expected=$eJ"
        }

        // Coverage counts every row, duplicates included, while the match metrics count only first
        // rows of common keys.
        return ParityReport(
            overlappingSongs = common.size,
            actualOnlySongs = (actualByKey.keys - expectedByKey.keys).sorted(),
            expectedOnlySongs = (expectedByKey.keys - actualByKey.keys).sorted(),
            // Keys whose title|artist appears on more than one row in that source.
            duplicateActualKeys = actualGroups.filterValues { it.size > 1 }.keys.sorted(),
            duplicateExpectedKeys = expectedGroups.filterValues { it.size > 1 }.keys.sorted(),
            scores = ParityMetric(scoreMatch, common.size * scoreDifficulties.size),
            medals = ParityMetric(medalMatch, common.size * scoreDifficulties.size),
            levels = ParityMetric(levelMatch, common.size * levelDifficulties.size),
            jacketPresence = ParityMetric(jacketMatch, common.size),
            actualJacketCoverage = CoverageMetric(actual.count { isPresent(it.jacketUrl) }, actual.size),
            expectedJacketCoverage = CoverageMetric(expected.count { isPresent(it.jacketUrl) }, expected.size),
            mismatches = mismatches,
        )
    }

    private fun songKey(song: Song) = "${song.title}|${song.artist}"

    private fun isPresent(value: String?) = !value.isNullOrBlank()
}
