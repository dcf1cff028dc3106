/*
 * Narrows a song list by search text, play or medal mode, level and difficulty focus, then orders
 * what remains by the chosen sort key. Each song passes through the text match and matchesFilters
 * before the whole list is sorted with compare. Helpers turn a song into numbers that compare
 * directly: a chart level, a played-chart count, a rank index. When the focus names no single
 * chart, only the difficulties in gridDifficulties are consulted.
 */
package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.DifficultyFocus
import com.velsavan.popscoreup.model.FilterMode
import com.velsavan.popscoreup.model.FilterState
import com.velsavan.popscoreup.model.MedalFormatting
import com.velsavan.popscoreup.model.ScoreSemantics
import com.velsavan.popscoreup.model.Song
import com.velsavan.popscoreup.model.SortKey

object SongFiltering {
    /**
     * BIG is left out, so any check over "all charts" ignores it. It also has no level in
     * getLevel.
     */
    private val gridDifficulties = listOf(ChartDifficulty.LIGHT, ChartDifficulty.NORMAL, ChartDifficulty.HYPER, ChartDifficulty.EX)

    fun filterAndSort(songs: List<Song>, searchText: String, filter: FilterState, sortKey: SortKey): List<Song> {
        // A search that is blank after trimming matches every song. Otherwise the text is matched
        // case-insensitively anywhere in title, artist or genre.
        val normalizedSearch = searchText.trim().lowercase()
        return songs
            .filter { song ->
                val searchMatch = normalizedSearch.isEmpty() ||
                    "${song.title} ${song.artist} ${song.genre}".lowercase().contains(normalizedSearch)
                searchMatch && matchesFilters(song, filter)
            }
            .sortedWith { lhs, rhs -> compare(lhs, rhs, sortKey, filter.difficulty) }
    }

    private fun matchesFilters(song: Song, filter: FilterState): Boolean {
        when (filter.mode) {
            FilterMode.ALL -> Unit
            FilterMode.PLAYED -> if (!ScoreSemantics.hasAnyPlayedChart(song)) return false
            // UNPLAYED ignores the difficulty focus. It keeps a song when at least one existing
            // grid chart has no play.
            FilterMode.UNPLAYED -> if (!gridDifficulties.any { difficulty ->
                    ScoreSemantics.chartExists(song, difficulty) && !ScoreSemantics.isPlayed(song, difficulty)
                }) {
                return false
            }
            FilterMode.CLEARED -> {
                // With a focused chart, only that chart's clear counts. Without one, a clear on
                // any grid chart is enough.
                val diff = filter.difficulty.chartDifficulty
                if (diff != null) {
                    if (!MedalFormatting.isChartCleared(song, diff)) return false
                } else if (!gridDifficulties.any { MedalFormatting.isChartCleared(song, it) }) {
                    return false
                }
            }
            FilterMode.FAILED -> {
                val diff = filter.difficulty.chartDifficulty
                if (diff != null) {
                    if (!MedalFormatting.isChartFailed(song, diff)) return false
                } else if (!gridDifficulties.any { MedalFormatting.isChartFailed(song, it) }) {
                    return false
                }
            }
        }

        // Level filter logic
        if (filter.level != null) {
            // With a focused chart, the song needs a score entry for it and an exact level match.
            // For example, level 30 with HYPER keeps only songs whose hyperLevel is 30. Without a
            // focus, any grid chart at that level qualifies.
            val diff = filter.difficulty.chartDifficulty
            if (diff != null) {
                if (song.score(diff) == null || getLevel(song, diff) != filter.level) return false
            } else if (!gridDifficulties.any { getLevel(song, it) == filter.level }) {
                return false
            }
        } else {
            // If no specific level filter, check if song has the chart for the selected difficulty focus
            if (filter.difficulty != DifficultyFocus.ALL && filter.mode == FilterMode.ALL) {
                val diff = filter.difficulty.chartDifficulty
                if (diff != null) {
                    if (!ScoreSemantics.isPlayed(song.score(diff)) &&
                        !MedalFormatting.isChartCleared(song, diff) &&
                        !MedalFormatting.isChartFailed(song, diff) &&
                        getLevel(song, diff) == null) {
                        return false
                    }
                }
            }
        }
        return true
    }

    private fun getLevel(song: Song, difficulty: ChartDifficulty): Int? = when (difficulty) {
        ChartDifficulty.BIG -> null
        ChartDifficulty.LIGHT -> song.lightLevel
        ChartDifficulty.NORMAL -> song.normalLevel
        ChartDifficulty.HYPER -> song.hyperLevel
        ChartDifficulty.EX -> song.exLevel
    }

    private fun playedCount(song: Song): Int = gridDifficulties.count { difficulty ->
        ScoreSemantics.isPlayed(song, difficulty)
    }

    /**
     * A missing level becomes 999, so such songs sort after every levelled song. Without a focus,
     * the highest grid level is used. For example, levels 12, 25, none and 40 give 40.
     */
    private fun sortLevelValue(song: Song, difficulty: DifficultyFocus): Int {
        difficulty.chartDifficulty?.let { diff ->
            return getLevel(song, diff) ?: 999
        }
        return gridDifficulties.mapNotNull { getLevel(song, it) }.maxOrNull() ?: 999
    }

    /**
     * BEST, PLAYED and RANK compare rhs to lhs, giving descending order. TITLE and LEVEL ascend,
     * and ARTIST and GENRE fall back to title on a tie.
     */
    private fun compare(lhs: Song, rhs: Song, sortKey: SortKey, difficulty: DifficultyFocus): Int = when (sortKey) {
        SortKey.TITLE -> lhs.title.compareTo(rhs.title, true)
        SortKey.ARTIST -> lhs.artist.compareTo(rhs.artist, true).takeIf { it != 0 } ?: lhs.title.compareTo(rhs.title, true)
        SortKey.GENRE -> lhs.genre.compareTo(rhs.genre, true).takeIf { it != 0 } ?: lhs.title.compareTo(rhs.title, true)
        // A song with no best score counts as -1, so it sorts below any score of zero or more.
        SortKey.BEST -> (ScoreSemantics.bestScore(rhs) ?: -1).compareTo(ScoreSemantics.bestScore(lhs) ?: -1)
        SortKey.PLAYED -> playedCount(rhs).compareTo(playedCount(lhs))
        SortKey.RANK -> {
            val leftRank = bestRankValue(lhs, difficulty)
            val rightRank = bestRankValue(rhs, difficulty)
            when {
                // Equal ranks fall back to best score, again highest first.
                leftRank != rightRank -> rightRank.compareTo(leftRank)
                else -> (ScoreSemantics.bestScore(rhs) ?: -1).compareTo(ScoreSemantics.bestScore(lhs) ?: -1)
            }
        }
        SortKey.LEVEL -> {
            val leftLevel = sortLevelValue(lhs, difficulty)
            val rightLevel = sortLevelValue(rhs, difficulty)
            when {
                leftLevel != rightLevel -> leftLevel.compareTo(rightLevel)
                else -> lhs.title.compareTo(rhs.title, true)
            }
        }
    }

    /**
     * A rank's position in getRankOrder is its value, and later positions sort first. Without a
     * focus, the highest position across the four grid charts is used.
     */
    private fun bestRankValue(song: Song, difficulty: DifficultyFocus): Int {
        difficulty.chartDifficulty?.let { diff ->
            return MedalFormatting.getRankOrder().indexOf(song.rank(diff) ?: "")
        }
        return gridDifficulties.map { MedalFormatting.getRankOrder().indexOf(song.rank(it) ?: "") }.maxOrNull() ?: -1
    }
}
