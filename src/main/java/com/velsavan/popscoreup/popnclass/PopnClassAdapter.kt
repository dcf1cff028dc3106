/*
 * Turns scraped songs into per-chart inputs for the class calculator. Each song's pool is resolved
 * first. Then each grid difficulty that has a positive score, a level and a recognised medal
 * becomes one input, with a chart ID built from the detail URL and the lowercase difficulty name.
 * A song whose pool can't be resolved but that would yield at least one chart is reported by title
 * instead. The extension at the end reads the difficulty back out of a chart ID.
 */
package com.velsavan.popscoreup.popnclass

import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.Song

object PopnClassAdapter {
    fun adapt(songs: List<Song>): List<PopnClassChartInput> = makeInputs(songs).inputs

    fun makeInputs(songs: List<Song>): PopnClassAdapterResult {
        val inputs = mutableListOf<PopnClassChartInput>()
        val unresolved = mutableListOf<String>()
        val counted = mutableSetOf<String>()
        for (song in songs) {
            val pool = PopnClassPool.from(song.classPool)
            if (pool == null) {
                // counted.add dedupes by detailUrl, so a song listed twice is reported once, and
                // songs with no eligible chart are never reported.
                if (hasEligibleChart(song) && counted.add(song.detailUrl)) {
                    unresolved.add(song.title)
                }
                continue
            }
            for (difficulty in Song.gridDifficulties) {
                chartInput(song, difficulty, pool)?.let { inputs.add(it) }
            }
        }
        // Titles are sorted so the unresolved list does not depend on the input order.
        return PopnClassAdapterResult(inputs, unresolved.sorted())
    }

    private fun chartInput(
        song: Song,
        difficulty: ChartDifficulty,
        pool: PopnClassPool,
    ): PopnClassChartInput? {
        val score = song.score(difficulty) ?: return null
        if (score <= 0) return null
        val level = song.level(difficulty) ?: return null
        val medal = PopnClassMedal.fromScrapedCode(song.medal(difficulty)) ?: return null
        return PopnClassChartInput(
            chartID = "${song.detailUrl}#${difficulty.name.lowercase()}",
            songID = song.detailUrl,
            pool = pool,
            level = level,
            score = score,
            medal = medal,
        )
    }

    /**
     * Applies the same tests as chartInput, so a title is reported only when a resolved pool would
     * have produced at least one chart.
     */
    private fun hasEligibleChart(song: Song): Boolean =
        Song.gridDifficulties.any { difficulty ->
            val score = song.score(difficulty)
            score != null &&
                score > 0 &&
                song.level(difficulty) != null &&
                PopnClassMedal.fromScrapedCode(song.medal(difficulty)) != null
        }
}

fun PopnClassChartInput.difficulty(): ChartDifficulty? {
    // Takes everything after the last '#'; an ID with no '#' gives an empty suffix and therefore
    // null.
    val suffix = chartID.substringAfterLast('#', "")
    if (suffix.isEmpty()) return null
    return ChartDifficulty.entries.firstOrNull { it.name.equals(suffix, ignoreCase = true) }
}
