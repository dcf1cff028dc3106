/*
 * Feeds ParityReporter.computeParity one app-scraped list and one reference list, then checks
 * every part of the report. Songs pair by a "title|artist" key, so "Twice" is shared, "Only mine"
 * and "Only theirs" are one-sided, and the repeated "Twice" in the actual list is reported as a
 * duplicate.
 */
package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.Song
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 14: the parity report between an app-scraped and a reference list. */
class ParityReporterTest {
    /**
     * Only the LIGHT score, LIGHT level and jacket vary; the medal is always "e" and detailUrl is
     * the title.
     */
    private fun song(title: String, light: Int?, level: Int?, jacket: String?) =
        Song(title = title, genre = "g", artist = "a", light = light, lightMedal = "e", lightLevel = level, jacketUrl = jacket, detailUrl = title)

    @Test
    fun comparesSharedSongsFieldByFieldAndListsTheRest() {
        val actual = listOf(song("One", 90000, 10, "file:///j.png"), song("Only mine", 1, 1, null), song("Twice", 1, 1, null), song("Twice", 2, 2, null))
        val expected = listOf(song("One", 91000, 10, " "), song("Only theirs", 1, 1, "x"), song("Twice", 1, 1, null))
        val report = ParityReporter.computeParity(actual, expected)

        assertEquals(2, report.overlappingSongs)
        assertEquals(listOf("Only mine|a"), report.actualOnlySongs)
        assertEquals(listOf("Only theirs|a"), report.expectedOnlySongs)
        assertEquals(listOf("Twice|a"), report.duplicateActualKeys)
        assertEquals(emptyList<String>(), report.duplicateExpectedKeys)
        // Five charts a song: One's LIGHT score differs; medals all match; four grid levels match.
        assertEquals(ParityMetric(9, 10), report.scores)
        assertEquals(ParityMetric(10, 10), report.medals)
        assertEquals(ParityMetric(8, 8), report.levels)
        // A blank jacket URL counts as no jacket.
        assertEquals(ParityMetric(1, 2), report.jacketPresence)
        // Actual has 1 jacket over 4 songs; expected counts only "x" over 3, since " " is blank.
        assertEquals(CoverageMetric(1, 4), report.actualJacketCoverage)
        assertEquals(CoverageMetric(1, 3), report.expectedJacketCoverage)
        // 90.0 equals the score metric, 9 of 10.
        assertEquals(90.0, report.percentage, 0.0)
        assertEquals(
            listOf("One|a [LIGHT] score: actual=90000 expected=91000", "One|a jacket presence: actual=true expected=false"),
            report.mismatches,
        )
    }
}
