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
    clearBig = stats.big.clearCount, clearLight = stats.light.clearCount,
    clearNormal = stats.normal.clearCount, clearHyper = stats.hyper.clearCount,
    clearEx = stats.ex.clearCount,
    playBig = stats.big.playCount, playLight = stats.light.playCount,
    playNormal = stats.normal.playCount, playHyper = stats.hyper.playCount,
    playEx = stats.ex.playCount,
    fcBig = stats.big.fullComboCount, fcLight = stats.light.fullComboCount,
    fcNormal = stats.normal.fullComboCount, fcHyper = stats.hyper.fullComboCount,
    fcEx = stats.ex.fullComboCount,
    prBig = stats.big.perfectCount, prLight = stats.light.perfectCount,
    prNormal = stats.normal.perfectCount, prHyper = stats.hyper.perfectCount,
    prEx = stats.ex.perfectCount,
    hrBig = stats.big.highlightCount, hrLight = stats.light.highlightCount,
    hrNormal = stats.normal.highlightCount, hrHyper = stats.hyper.highlightCount,
    hrEx = stats.ex.highlightCount,
    crBig = stats.big.coolCount, crLight = stats.light.coolCount,
    crNormal = stats.normal.coolCount, crHyper = stats.hyper.coolCount,
    crEx = stats.ex.coolCount,
    grBig = stats.big.greatCount, grLight = stats.light.greatCount,
    grNormal = stats.normal.greatCount, grHyper = stats.hyper.greatCount,
    grEx = stats.ex.greatCount,
    goodBig = stats.big.goodCount, goodLight = stats.light.goodCount,
    goodNormal = stats.normal.goodCount, goodHyper = stats.hyper.goodCount,
    goodEx = stats.ex.goodCount,
    fastBig = stats.big.badCount, fastLight = stats.light.badCount,
    fastNormal = stats.normal.badCount, fastHyper = stats.hyper.badCount,
    fastEx = stats.ex.badCount,
    optionsBig = stats.big.optionSettings,
    optionsLight = stats.light.optionSettings,
    optionsNormal = stats.normal.optionSettings,
    optionsHyper = stats.hyper.optionSettings,
    optionsEx = stats.ex.optionSettings,
)
