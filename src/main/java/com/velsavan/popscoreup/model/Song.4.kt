package com.velsavan.popscoreup.model

import kotlinx.serialization.Serializable

/**
 * One record per song with every per-difficulty statistic flattened into separate fields (big,
 * light, normal, hyper, ex). Nullable Int fields may be absent for a chart; the medal and rank
 * strings are non-null, so serialized input must always supply them.
 */
@Serializable
data class Song(
    val title: String,
    val genre: String,
    val artist: String,
    val big: Int?,
    val light: Int?,
    val normal: Int?,
    val hyper: Int?,
    val ex: Int?,
    val bigMedal: String,
    val lightMedal: String,
    val normalMedal: String,
    val hyperMedal: String,
    val exMedal: String,
    val bigRank: String,
    val lightRank: String,
    val normalRank: String,
    val hyperRank: String,
    val exRank: String,
    val bigClearCount: Int?,
    val lightClearCount: Int?,
    val normalClearCount: Int?,
    val hyperClearCount: Int?,
    val exClearCount: Int?,
    val bigPlayCount: Int?,
    val lightPlayCount: Int?,
    val normalPlayCount: Int?,
    val hyperPlayCount: Int?,
    val exPlayCount: Int?,
    val bigFullComboCount: Int?,
    val lightFullComboCount: Int?,
    val normalFullComboCount: Int?,
    val hyperFullComboCount: Int?,
    val exFullComboCount: Int?,
    val bigPerfectCount: Int?,
    val lightPerfectCount: Int?,
    val normalPerfectCount: Int?,
    val hyperPerfectCount: Int?,
    val exPerfectCount: Int?,
    val bigHighlightCount: Int?,
    val lightHighlightCount: Int?,
    val normalHighlightCount: Int?,
    val hyperHighlightCount: Int?,
    val exHighlightCount: Int?,
    val bigCoolCount: Int?,
    val lightCoolCount: Int?,
    val normalCoolCount: Int?,
    val hyperCoolCount: Int?,
    val exCoolCount: Int?,
    val bigGreatCount: Int?,
    val lightGreatCount: Int?,
    val normalGreatCount: Int?,
    val hyperGreatCount: Int?,
    val exGreatCount: Int?,
    val bigGoodCount: Int?,
    val lightGoodCount: Int?,
    val normalGoodCount: Int?,
    val hyperGoodCount: Int?,
    val exGoodCount: Int?,
    val bigBadCount: Int?,
    val lightBadCount: Int?,
    val normalBadCount: Int?,
    val hyperBadCount: Int?,
    val exBadCount: Int?,
    val bigOptionSettings: List<String>?,
    val lightOptionSettings: List<String>?,
    val normalOptionSettings: List<String>?,
    val hyperOptionSettings: List<String>?,
    val exOptionSettings: List<String>?,
    val lightLevel: Int?,
    val normalLevel: Int?,
    val hyperLevel: Int?,
    val exLevel: Int?,
    val detailUrl: String,
    val jacketUrl: String,
    val classPool: String
) {

    // The when is exhaustive over ChartDifficulty with no else branch, so adding a new difficulty
    // forces each accessor here to be extended. Returns null when no count is recorded for that
    // chart.
    fun fullComboCount(difficulty: ChartDifficulty): Int? {
        return when (difficulty) {
            ChartDifficulty.BIG            -> bigFullComboCount
            ChartDifficulty.LIGHT        -> lightFullComboCount
            ChartDifficulty.NORMAL       -> normalFullComboCount
            ChartDifficulty.HYPER        -> hyperFullComboCount
            ChartDifficulty.EX           -> exFullComboCount
        }
    }

    // Same mapping as fullComboCount; null means no value for that difficulty, not zero.
    fun perfectCount(difficulty: ChartDifficulty): Int? {
        return when (difficulty) {
            ChartDifficulty.BIG            -> bigPerfectCount
            ChartDifficulty.LIGHT        -> lightPerfectCount
            ChartDifficulty.NORMAL       -> normalPerfectCount
            ChartDifficulty.HYPER        -> hyperPerfectCount
            ChartDifficulty.EX           -> exPerfectCount
        }
    }

    fun highlightCount(difficulty: ChartDifficulty): Int? {
        return when (difficulty) {
            ChartDifficulty.BIG            -> bigHighlightCount
            ChartDifficulty.LIGHT        -> lightHighlightCount
            ChartDifficulty.NORMAL       -> normalHighlightCount
            ChartDifficulty.HYPER        -> hyperHighlightCount
            ChartDifficulty.EX           -> exHighlightCount
        }
    }

    // Returns the four judgement tallies in cool, great, good, bad order, the positional order
    // JudgementCounts takes; swapping arguments would silently mislabel counts. Missing values
    // stay null rather than becoming zero, so callers can tell "not recorded" from "none".
    fun judgementCounts(difficulty: ChartDifficulty): JudgementCounts {
        return when (difficulty) {
            ChartDifficulty.BIG -> JudgementCounts(bigCoolCount, bigGreatCount, bigGoodCount, bigBadCount)
            ChartDifficulty.LIGHT -> JudgementCounts(lightCoolCount, lightGreatCount, lightGoodCount, lightBadCount)
            ChartDifficulty.NORMAL -> JudgementCounts(normalCoolCount, normalGreatCount, normalGoodCount, normalBadCount)
            ChartDifficulty.HYPER -> JudgementCounts(hyperCoolCount, hyperGreatCount, hyperGoodCount, hyperBadCount)
            ChartDifficulty.EX -> JudgementCounts(exCoolCount, exGreatCount, exGoodCount, exBadCount)
        }
    }

    // Unlike the other per-difficulty getters, this one never returns null: a missing option list
    // becomes an empty list, so callers can iterate without a null check but cannot distinguish
    // "no data" from "no options set".
    fun optionSettings(difficulty: ChartDifficulty): List<String> {
        return when (difficulty) {
            ChartDifficulty.BIG -> bigOptionSettings ?: listOf<String>()
            ChartDifficulty.LIGHT -> lightOptionSettings ?: listOf<String>()
            ChartDifficulty.NORMAL -> normalOptionSettings ?: listOf<String>()
            ChartDifficulty.HYPER -> hyperOptionSettings ?: listOf<String>()
            ChartDifficulty.EX -> exOptionSettings ?: listOf<String>()
        }
    }

}
