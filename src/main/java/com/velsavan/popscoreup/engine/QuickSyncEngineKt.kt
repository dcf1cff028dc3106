package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.DetailPageStats
import com.velsavan.popscoreup.model.ProfileChartEntry
import com.velsavan.popscoreup.model.Song

/** The profile scrape's score for [difficulty]; null when that tier is unplayed. */
fun ProfileChartEntry.score(difficulty: ChartDifficulty): Int? = when (difficulty) {
    // This when is exhaustive over the enum, so adding a difficulty fails to compile until each
    // accessor maps it. entryDiffers walks ChartDifficulty.entries, so every tier must be mapped
    // here or a change on it goes unseen.
    ChartDifficulty.BIG -> big
    ChartDifficulty.LIGHT -> light
    ChartDifficulty.NORMAL -> normal
    ChartDifficulty.HYPER -> hyper
    ChartDifficulty.EX -> ex
}

/** The profile scrape's medal name for [difficulty]; null when that tier is unplayed. */
fun ProfileChartEntry.medal(difficulty: ChartDifficulty): String? = when (difficulty) {
    // Medals are compared as plain strings, so any change in spelling or case between scrape and
    // store counts as a change in entryDiffers.
    ChartDifficulty.BIG -> bigMedal
    ChartDifficulty.LIGHT -> lightMedal
    ChartDifficulty.NORMAL -> normalMedal
    ChartDifficulty.HYPER -> hyperMedal
    ChartDifficulty.EX -> exMedal
}

/** The profile scrape's rank letter for [difficulty]; null when that tier is unplayed. */
fun ProfileChartEntry.rank(difficulty: ChartDifficulty): String? = when (difficulty) {
    // Ranks follow the same null rule as scores and medals. A null here keeps the stored rank in
    // patchFrom and is never treated as a difference.
    ChartDifficulty.BIG -> bigRank
    ChartDifficulty.LIGHT -> lightRank
    ChartDifficulty.NORMAL -> normalRank
    ChartDifficulty.HYPER -> hyperRank
    ChartDifficulty.EX -> exRank
}

/**
 * Overlay [entry]'s head per-difficulty stats onto this whole song record:
 * score, medal, and rank are replaced only where the profile reported a value
 * for that tier (`null` means unplayed -- keep the stored value), every other
 * field stays exactly as stored.
 */
internal fun Song.patchFrom(entry: ProfileChartEntry) = copy(
    big = entry.big ?: big,
    light = entry.light ?: light,
    normal = entry.normal ?: normal,
    hyper = entry.hyper ?: hyper,
    ex = entry.ex ?: ex,
    bigMedal = entry.bigMedal ?: bigMedal,
    lightMedal = entry.lightMedal ?: lightMedal,
    normalMedal = entry.normalMedal ?: normalMedal,
    hyperMedal = entry.hyperMedal ?: hyperMedal,
    exMedal = entry.exMedal ?: exMedal,
    bigRank = entry.bigRank ?: bigRank,
    lightRank = entry.lightRank ?: lightRank,
    normalRank = entry.normalRank ?: normalRank,
    hyperRank = entry.hyperRank ?: hyperRank,
    exRank = entry.exRank ?: exRank,
)

/**
 * Overlay this chart's parsed detail-page [stats] onto the record: play/clear
 * counts, judge counts, and option labels for every difficulty are replaced
 * by the parsed values, while scores, medals, and ranks stay untouched.
 */
fun Song.withDetailStats(stats: DetailPageStats) = copy(
    bigClearCount = stats.big.clearCount, lightClearCount = stats.light.clearCount,
    normalClearCount = stats.normal.clearCount, hyperClearCount = stats.hyper.clearCount,
    exClearCount = stats.ex.clearCount,
    bigPlayCount = stats.big.playCount, lightPlayCount = stats.light.playCount,
    normalPlayCount = stats.normal.playCount, hyperPlayCount = stats.hyper.playCount,
    exPlayCount = stats.ex.playCount,
    bigFullComboCount = stats.big.fullComboCount, lightFullComboCount = stats.light.fullComboCount,
    normalFullComboCount = stats.normal.fullComboCount, hyperFullComboCount = stats.hyper.fullComboCount,
    exFullComboCount = stats.ex.fullComboCount,
    bigPerfectCount = stats.big.perfectCount, lightPerfectCount = stats.light.perfectCount,
    normalPerfectCount = stats.normal.perfectCount, hyperPerfectCount = stats.hyper.perfectCount,
    exPerfectCount = stats.ex.perfectCount,
    bigHighlightCount = stats.big.highlightCount, lightHighlightCount = stats.light.highlightCount,
    normalHighlightCount = stats.normal.highlightCount, hyperHighlightCount = stats.hyper.highlightCount,
    exHighlightCount = stats.ex.highlightCount,
    bigCoolCount = stats.big.coolCount, lightCoolCount = stats.light.coolCount,
    normalCoolCount = stats.normal.coolCount, hyperCoolCount = stats.hyper.coolCount,
    exCoolCount = stats.ex.coolCount,
    bigGreatCount = stats.big.greatCount, lightGreatCount = stats.light.greatCount,
    normalGreatCount = stats.normal.greatCount, hyperGreatCount = stats.hyper.greatCount,
    exGreatCount = stats.ex.greatCount,
    bigGoodCount = stats.big.goodCount, lightGoodCount = stats.light.goodCount,
    normalGoodCount = stats.normal.goodCount, hyperGoodCount = stats.hyper.goodCount,
    exGoodCount = stats.ex.goodCount,
    bigBadCount = stats.big.badCount, lightBadCount = stats.light.badCount,
    normalBadCount = stats.normal.badCount, hyperBadCount = stats.hyper.badCount,
    exBadCount = stats.ex.badCount,
    bigOptionSettings = stats.big.optionSettings,
    lightOptionSettings = stats.light.optionSettings,
    normalOptionSettings = stats.normal.optionSettings,
    hyperOptionSettings = stats.hyper.optionSettings,
    exOptionSettings = stats.ex.optionSettings,
)
