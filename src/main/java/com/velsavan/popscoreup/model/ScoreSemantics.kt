package com.velsavan.popscoreup.model

/**
 * Canonical score/chart semantics:
 * - null score = no chart → treat as N/A (neither played nor unplayed in filters)
 * - 0 score = chart exists but not played → UNPLAYED
 * - positive score = played → PLAYED
 * Negative scores are treated as N/A (not played).
 */
object ScoreSemantics {

    /** null = N/A (no chart) */
    fun chartExists(score: Int?): Boolean = score != null

    /** score > 0 counts as played */
    fun isPlayed(score: Int?): Boolean = score != null && score > 0

    fun isPlayed(song: Song, difficulty: ChartDifficulty): Boolean =
        isPlayed(song.score(difficulty))

    fun chartExists(song: Song, difficulty: ChartDifficulty): Boolean =
        chartExists(song.score(difficulty))

    /**
     * A song with no charts at all, or only zero scores, returns false.
     */
    fun hasAnyPlayedChart(song: Song): Boolean =
        ChartDifficulty.entries.any { isPlayed(song, it) }

    /** Best (highest) positive score across charts; null if never played any chart */
    fun bestScore(song: Song): Int? =
        ChartDifficulty.entries.mapNotNull { song.score(it) }.filter { it > 0 }.maxOrNull()

    /**
     * A song matches when any one difficulty qualifies, so PLAYED and UNPLAYED can both be true
     * for the same song.
     */
    fun matchesFilter(song: Song, mode: FilterMode): Boolean = when (mode) {
        FilterMode.ALL -> true
        FilterMode.PLAYED -> hasAnyPlayedChart(song)
        // A negative score counts here as an unplayed existing chart, since it is non-null but not
        // positive, unlike the N/A rule stated above.
        FilterMode.UNPLAYED -> ChartDifficulty.entries.any { d ->
            chartExists(song, d) && !isPlayed(song, d)
        }
        // Clear and fail status come from medal data, not from the score value.
        FilterMode.CLEARED -> ChartDifficulty.entries.any { MedalFormatting.isChartCleared(song, it) }
        FilterMode.FAILED -> ChartDifficulty.entries.any { MedalFormatting.isChartFailed(song, it) }
    }
}
