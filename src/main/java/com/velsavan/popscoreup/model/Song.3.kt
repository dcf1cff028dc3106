package com.velsavan.popscoreup.model

import kotlinx.serialization.Serializable

@Serializable
data class Song(
    val title: String,
    val genre: String,
    val artist: String,
    val big: Int? = null,
    val light: Int? = null,
    val normal: Int? = null,
    val hyper: Int? = null,
    val ex: Int? = null,
    val bigMedal: String? = null,
    val lightMedal: String? = null,
    val normalMedal: String? = null,
    val hyperMedal: String? = null,
    val exMedal: String? = null,
    val bigRank: String? = null,
    val lightRank: String? = null,
    val normalRank: String? = null,
    val hyperRank: String? = null,
    val exRank: String? = null,
    val bigClearCount: Int? = null,
    val lightClearCount: Int? = null,
    val normalClearCount: Int? = null,
    val hyperClearCount: Int? = null,
    val exClearCount: Int? = null,
    val bigPlayCount: Int? = null,
    val lightPlayCount: Int? = null,
    val normalPlayCount: Int? = null,
    val hyperPlayCount: Int? = null,
    val exPlayCount: Int? = null,
    val bigFullComboCount: Int? = null,
    val lightFullComboCount: Int? = null,
    val normalFullComboCount: Int? = null,
    val hyperFullComboCount: Int? = null,
    val exFullComboCount: Int? = null,
    val bigPerfectCount: Int? = null,
    val lightPerfectCount: Int? = null,
    val normalPerfectCount: Int? = null,
    val hyperPerfectCount: Int? = null,
    val exPerfectCount: Int? = null,
    val bigHighlightCount: Int? = null,
    val lightHighlightCount: Int? = null,
    val normalHighlightCount: Int? = null,
    val hyperHighlightCount: Int? = null,
    val exHighlightCount: Int? = null,
    val bigCoolCount: Int? = null,
    val lightCoolCount: Int? = null,
    val normalCoolCount: Int? = null,
    val hyperCoolCount: Int? = null,
    val exCoolCount: Int? = null,
    val bigGreatCount: Int? = null,
    val lightGreatCount: Int? = null,
    val normalGreatCount: Int? = null,
    val hyperGreatCount: Int? = null,
    val exGreatCount: Int? = null,
    val bigGoodCount: Int? = null,
    val lightGoodCount: Int? = null,
    val normalGoodCount: Int? = null,
    val hyperGoodCount: Int? = null,
    val exGoodCount: Int? = null,
    val bigBadCount: Int? = null,
    val lightBadCount: Int? = null,
    val normalBadCount: Int? = null,
    val hyperBadCount: Int? = null,
    val exBadCount: Int? = null,
    val bigOptionSettings: List<String>? = null,
    val lightOptionSettings: List<String>? = null,
    val normalOptionSettings: List<String>? = null,
    val hyperOptionSettings: List<String>? = null,
    val exOptionSettings: List<String>? = null,
    val lightLevel: Int? = null,
    val normalLevel: Int? = null,
    val hyperLevel: Int? = null,
    val exLevel: Int? = null,
    val detailUrl: String,
    val jacketUrl: String? = null,
    val classPool: String? = null
) {

    // Difficulty-specific accessors
    fun score(difficulty: ChartDifficulty): Int? = when (difficulty) {
        ChartDifficulty.BIG -> big
        ChartDifficulty.LIGHT -> light
        ChartDifficulty.NORMAL -> normal
        ChartDifficulty.HYPER -> hyper
        ChartDifficulty.EX -> ex
    }

    fun medal(difficulty: ChartDifficulty): String? = when (difficulty) {
        ChartDifficulty.BIG -> bigMedal
        ChartDifficulty.LIGHT -> lightMedal
        ChartDifficulty.NORMAL -> normalMedal
        ChartDifficulty.HYPER -> hyperMedal
        ChartDifficulty.EX -> exMedal
    }

    fun rank(difficulty: ChartDifficulty): String? = when (difficulty) {
        ChartDifficulty.BIG -> bigRank
        ChartDifficulty.LIGHT -> lightRank
        ChartDifficulty.NORMAL -> normalRank
        ChartDifficulty.HYPER -> hyperRank
        ChartDifficulty.EX -> exRank
    }

    fun level(difficulty: ChartDifficulty): Int? = when (difficulty) {
        ChartDifficulty.BIG -> null
        ChartDifficulty.LIGHT -> lightLevel
        ChartDifficulty.NORMAL -> normalLevel
        ChartDifficulty.HYPER -> hyperLevel
        ChartDifficulty.EX -> exLevel
    }

    fun playCount(difficulty: ChartDifficulty): Int? = when (difficulty) {
        ChartDifficulty.BIG -> bigPlayCount
        ChartDifficulty.LIGHT -> lightPlayCount
        ChartDifficulty.NORMAL -> normalPlayCount
        ChartDifficulty.HYPER -> hyperPlayCount
        ChartDifficulty.EX -> exPlayCount
    }

    fun clearCount(difficulty: ChartDifficulty): Int? = when (difficulty) {
        ChartDifficulty.BIG -> bigClearCount
        ChartDifficulty.LIGHT -> lightClearCount
        ChartDifficulty.NORMAL -> normalClearCount
        ChartDifficulty.HYPER -> hyperClearCount
        ChartDifficulty.EX -> exClearCount
    }

}
