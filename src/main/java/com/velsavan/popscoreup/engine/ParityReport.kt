/*
 * Collects the song-set differences and per-field match metrics from comparing actual and expected
 * song data.
 */
package com.velsavan.popscoreup.engine

/**
 * Aggregated comparison results between actual and expected song data.
 */
data class ParityReport(
    val overlappingSongs: Int,
    val actualOnlySongs: List<String>,
    val expectedOnlySongs: List<String>,
    val duplicateActualKeys: List<String>,
    val duplicateExpectedKeys: List<String>,
    val scores: ParityMetric,
    val medals: ParityMetric,
    val levels: ParityMetric,
    val jacketPresence: ParityMetric,
    val actualJacketCoverage: CoverageMetric,
    val expectedJacketCoverage: CoverageMetric,
    val mismatches: List<String>
) {
    /**
     * These top-level values reflect score comparisons only, not medals, levels or jackets.
     */
    val percentage: Double get() = scores.percentage
    val totalFields: Int get() = scores.total
    val matchingFields: Int get() = scores.matching
}
