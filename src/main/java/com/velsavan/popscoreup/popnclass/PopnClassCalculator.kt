/*
 * Turns chart inputs into a class value. Each input becomes a candidate whose points are in
 * hundredths. One ordering is used everywhere: points descending, then song ID, then chart ID.
 * Each song keeps only its best chart per pool, and in CURRENT and then LEGACY the top songLimit
 * charts add their points. Every candidate comes back with its overall rank, its pool rank and
 * flags for best-of-song and contribution.
 */
package com.velsavan.popscoreup.popnclass

object PopnClassCalculator {
    fun calculate(inputs: List<PopnClassChartInput>): PopnClassResult {
        val candidates = inputs.mapNotNull { candidateFor(it) }
            .sortedWith { left, right -> ranksBefore(left, right) }
        // Keep only the best-ranked chart per song within each pool.
        val authoritativeCharts = candidates
            .groupBy { candidate -> SongPoolKey(candidate.input.pool, candidate.input.songID) }
            .mapValues { (_, songCandidates) ->
                songCandidates.minWith { left, right -> ranksBefore(left, right) }
            }

        val selectedRanks = mutableMapOf<String, Int>()
        val displayedCharts = mutableSetOf<String>()
        val segmentPoints = mutableMapOf<PopnClassPool, Int>()

        // Authoritative charts in any other pool value get no pool rank and add no points.
        for (pool in listOf(PopnClassPool.CURRENT, PopnClassPool.LEGACY)) {
            val ranked = authoritativeCharts
                .values
                .filter { it.input.pool == pool }
                .sortedWith { left, right -> ranksBefore(left, right) }
            ranked.forEachIndexed { index, chart ->
                selectedRanks[chart.input.chartID] = index + 1
                // Every chart in the pool gets a pool rank, but only ranks up to songLimit are
                // displayed and add points.
                if (index < pool.songLimit) {
                    displayedCharts.add(chart.input.chartID)
                    segmentPoints[pool] = segmentPoints.getOrElse(pool) { 0 } + chart.publishedHundredths
                }
            }
        }

        val authoritativeChartIDs = authoritativeCharts.values.map { it.input.chartID }.toSet()
        // overallRank covers all candidates, including charts shadowed by a better chart of the
        // same song.
        val rankedCharts = candidates.mapIndexed { index, chart ->
            PopnClassRankedChart(
                input = chart.input,
                publishedHundredths = chart.publishedHundredths,
                overallRank = index + 1,
                poolRank = selectedRanks[chart.input.chartID],
                isBestChartForSong = chart.input.chartID in authoritativeChartIDs,
                contributesToClass = chart.input.chartID in displayedCharts,
            )
        }

        val currentPoints = segmentPoints[PopnClassPool.CURRENT] ?: 0
        val legacyPoints = segmentPoints[PopnClassPool.LEGACY] ?: 0
        val totalPoints = currentPoints + legacyPoints
        // The displayed class truncates twice. For example, 123,459 total points is first divided
        // by 60 with integer division, giving 2057, and then by 100.0, giving 20.57.
        // classBeforeFinalTruncation is 123,459/6000 = 20.5765.
        return PopnClassResult(
            rankedCharts = rankedCharts,
            currentContribution = currentPoints / 6000.0,
            legacyContribution = legacyPoints / 6000.0,
            classBeforeFinalTruncation = totalPoints / 6000.0,
            displayedClass = (totalPoints / AGGREGATE_SCALE) / 100.0,
        )
    }

    // Scores below 50,000 earn nothing; above that, points grow with level, medal bonus and score.
    private fun candidateFor(input: PopnClassChartInput): Candidate? {
        // A level or score out of range drops the input entirely, whereas a score under 50,000
        // keeps the chart with zero points.
        if (input.level !in 1..50 || input.score !in 1..100_000) return null
        if (input.score < 50_000) return Candidate(input, publishedHundredths = 0)
        val level = input.level.toLong()
        // Uses Long because the numerator reaches about 7.8e10. For level 50, PERFECT (21,250) and
        // score 100,000, the result is 50 × (187,500 + 21,250 + 50,000) × 6,000 = 77,625,000,000,
        // and 77,625,000,000 / 3,881,250 = 20,000 hundredths.
        val numerator = level * ((3_750L * level) + input.medal.bonus.toLong() + input.score.toLong() - 50_000L) * 6_000L
        return Candidate(input, publishedHundredths = (numerator / DENOMINATOR).toInt())
    }

    private fun ranksBefore(
        left: Candidate,
        right: Candidate,
    ): Int = when {
        // Returns a negative value when left ranks first, so more points come first. Ties fall to
        // ascending song ID and then chart ID, which makes the order deterministic.
        left.publishedHundredths != right.publishedHundredths ->
            right.publishedHundredths.compareTo(left.publishedHundredths)
        left.input.songID != right.input.songID ->
            left.input.songID.compareTo(right.input.songID)
        else -> left.input.chartID.compareTo(right.input.chartID)
    }

    private data class Candidate(
        val input: PopnClassChartInput,
        val publishedHundredths: Int,
    )

    private data class SongPoolKey(
        val pool: PopnClassPool,
        val songID: String,
    )

    private const val DENOMINATOR = 3_881_250L
    private const val AGGREGATE_SCALE = 60
}
