/*
 * Summarizes a song list into dashboard counts in one pass, delegating each played, best-score,
 * cleared and failed test to ScoreSemantics and MedalFormatting.
 */
package com.velsavan.popscoreup.model

data class DashboardStats(
    val totalSongs: Int = 0,
    val playedSongs: Int = 0,
    val clearedCharts: Int = 0,
    val failedCharts: Int = 0,
    val bestScores: Int = 0,
) {
    companion object {
        fun compute(songs: List<Song>): DashboardStats {
            var played = 0
            var cleared = 0
            var failed = 0
            var best = 0
            // Played and best count songs, but cleared and failed count charts: each song is
            // checked once per ChartDifficulty entry, so one song can add several.
            songs.forEach { song ->
                if (ScoreSemantics.hasAnyPlayedChart(song)) played++
                if (ScoreSemantics.bestScore(song) != null) best++
                ChartDifficulty.entries.forEach { diff ->
                    if (MedalFormatting.isChartCleared(song, diff)) cleared++
                    if (MedalFormatting.isChartFailed(song, diff)) failed++
                }
            }
            return DashboardStats(
                totalSongs = songs.size,
                playedSongs = played,
                clearedCharts = cleared,
                failedCharts = failed,
                bestScores = best,
            )
        }
    }
}
