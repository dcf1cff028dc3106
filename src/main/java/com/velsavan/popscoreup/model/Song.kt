/*
 * Holds one song record decoded from JSON with kotlinx.serialization, where each per-chart
 * statistic is stored as a separate flat property for each of five difficulties (big, light,
 * normal, hyper, ex). Accessor methods take a ChartDifficulty and pick the matching property with
 * an exhaustive when, so callers can pass a difficulty value instead of naming fields. Most
 * statistics are nullable and default to null, so a missing JSON key and a chart without data look
 * the same to callers. The companion list gives the four difficulties that have a level field, in
 * a fixed order.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Song(
    @SerialName("title") val title: String,
    @SerialName("genre") val genre: String,
    @SerialName("artist") val artist: String,

    @SerialName("big") val big: Int? = null,
    @SerialName("light") val light: Int? = null,
    @SerialName("normal") val normal: Int? = null,
    @SerialName("hyper") val hyper: Int? = null,
    @SerialName("ex") val ex: Int? = null,

    @SerialName("big_medal") val bigMedal: String? = null,
    @SerialName("light_medal") val lightMedal: String? = null,
    @SerialName("normal_medal") val normalMedal: String? = null,
    @SerialName("hyper_medal") val hyperMedal: String? = null,
    @SerialName("ex_medal") val exMedal: String? = null,

    @SerialName("big_rank") val bigRank: String? = null,
    @SerialName("light_rank") val lightRank: String? = null,
    @SerialName("normal_rank") val normalRank: String? = null,
    @SerialName("hyper_rank") val hyperRank: String? = null,
    @SerialName("ex_rank") val exRank: String? = null,

    @SerialName("big_clear_count") val bigClearCount: Int? = null,
    @SerialName("light_clear_count") val lightClearCount: Int? = null,
    @SerialName("normal_clear_count") val normalClearCount: Int? = null,
    @SerialName("hyper_clear_count") val hyperClearCount: Int? = null,
    @SerialName("ex_clear_count") val exClearCount: Int? = null,

    @SerialName("big_play_count") val bigPlayCount: Int? = null,
    @SerialName("light_play_count") val lightPlayCount: Int? = null,
    @SerialName("normal_play_count") val normalPlayCount: Int? = null,
    @SerialName("hyper_play_count") val hyperPlayCount: Int? = null,
    @SerialName("ex_play_count") val exPlayCount: Int? = null,

    @SerialName("big_full_combo_count") val bigFullComboCount: Int? = null,
    @SerialName("light_full_combo_count") val lightFullComboCount: Int? = null,
    @SerialName("normal_full_combo_count") val normalFullComboCount: Int? = null,
    @SerialName("hyper_full_combo_count") val hyperFullComboCount: Int? = null,
    @SerialName("ex_full_combo_count") val exFullComboCount: Int? = null,

    @SerialName("big_perfect_count") val bigPerfectCount: Int? = null,
    @SerialName("light_perfect_count") val lightPerfectCount: Int? = null,
    @SerialName("normal_perfect_count") val normalPerfectCount: Int? = null,
    @SerialName("hyper_perfect_count") val hyperPerfectCount: Int? = null,
    @SerialName("ex_perfect_count") val exPerfectCount: Int? = null,

    @SerialName("big_highlight_count") val bigHighlightCount: Int? = null,
    @SerialName("light_highlight_count") val lightHighlightCount: Int? = null,
    @SerialName("normal_highlight_count") val normalHighlightCount: Int? = null,
    @SerialName("hyper_highlight_count") val hyperHighlightCount: Int? = null,
    @SerialName("ex_highlight_count") val exHighlightCount: Int? = null,

    @SerialName("big_cool_count") val bigCoolCount: Int? = null,
    @SerialName("light_cool_count") val lightCoolCount: Int? = null,
    @SerialName("normal_cool_count") val normalCoolCount: Int? = null,
    @SerialName("hyper_cool_count") val hyperCoolCount: Int? = null,
    @SerialName("ex_cool_count") val exCoolCount: Int? = null,

    @SerialName("big_great_count") val bigGreatCount: Int? = null,
    @SerialName("light_great_count") val lightGreatCount: Int? = null,
    @SerialName("normal_great_count") val normalGreatCount: Int? = null,
    @SerialName("hyper_great_count") val hyperGreatCount: Int? = null,
    @SerialName("ex_great_count") val exGreatCount: Int? = null,

    @SerialName("big_good_count") val bigGoodCount: Int? = null,
    @SerialName("light_good_count") val lightGoodCount: Int? = null,
    @SerialName("normal_good_count") val normalGoodCount: Int? = null,
    @SerialName("hyper_good_count") val hyperGoodCount: Int? = null,
    @SerialName("ex_good_count") val exGoodCount: Int? = null,

    @SerialName("big_bad_count") val bigBadCount: Int? = null,
    @SerialName("light_bad_count") val lightBadCount: Int? = null,
    @SerialName("normal_bad_count") val normalBadCount: Int? = null,
    @SerialName("hyper_bad_count") val hyperBadCount: Int? = null,
    @SerialName("ex_bad_count") val exBadCount: Int? = null,

    @SerialName("big_option_settings") val bigOptionSettings: List<String>? = null,
    @SerialName("light_option_settings") val lightOptionSettings: List<String>? = null,
    @SerialName("normal_option_settings") val normalOptionSettings: List<String>? = null,
    @SerialName("hyper_option_settings") val hyperOptionSettings: List<String>? = null,
    @SerialName("ex_option_settings") val exOptionSettings: List<String>? = null,

    @SerialName("light_level") val lightLevel: Int? = null,
    @SerialName("normal_level") val normalLevel: Int? = null,
    @SerialName("hyper_level") val hyperLevel: Int? = null,
    @SerialName("ex_level") val exLevel: Int? = null,

    @SerialName("detail_url") val detailUrl: String,
    @SerialName("jacket_url") val jacketUrl: String? = null,

    @SerialName("class_pool") val classPool: String? = null
) {
    // Difficulty-specific accessors
    fun score(difficulty: ChartDifficulty): Int? = when (difficulty) {
        // Each branch returns the stored value without conversion, so a record decoded from JSON
        // with "normal": 95000 and no "hyper" key gives 95000 for NORMAL and null for HYPER. These
        // when expressions have no else branch, so adding a constant to ChartDifficulty stops this
        // file compiling until every accessor gets a matching branch.
        ChartDifficulty.BIG -> big
        ChartDifficulty.LIGHT -> light
        ChartDifficulty.NORMAL -> normal
        ChartDifficulty.HYPER -> hyper
        ChartDifficulty.EX -> ex
    }

    // Medal and rank come back as the raw strings from the JSON, unparsed and unvalidated, so any
    // comparison or mapping to display values is left to the caller.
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
        // There is no big_level key in this model, so BIG always yields null here even when other
        // BIG statistics such as score or play count are present.
        ChartDifficulty.BIG -> null
        ChartDifficulty.LIGHT -> lightLevel
        ChartDifficulty.NORMAL -> normalLevel
        ChartDifficulty.HYPER -> hyperLevel
        ChartDifficulty.EX -> exLevel
    }

    // Play and clear counts are separate nullable fields, and nothing here checks that clears stay
    // at or below plays; null means the key was absent, not zero.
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

    // This and the next two accessors use a block body with return but behave exactly like the
    // expression-bodied accessors above.
    fun fullComboCount(difficulty: ChartDifficulty): Int? {
        return when (difficulty) {
            ChartDifficulty.BIG            -> bigFullComboCount
            ChartDifficulty.LIGHT        -> lightFullComboCount
            ChartDifficulty.NORMAL       -> normalFullComboCount
            ChartDifficulty.HYPER        -> hyperFullComboCount
            ChartDifficulty.EX           -> exFullComboCount
        }
    }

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

    // Unlike the other accessors this never returns null itself: it always builds a new
    // JudgementCounts from the chart's four nullable counts, passed in the order cool, great,
    // good, bad, so a chart with no judgement data still yields an object built from four nulls.
    fun judgementCounts(difficulty: ChartDifficulty): JudgementCounts {
        return when (difficulty) {
            ChartDifficulty.BIG -> JudgementCounts(bigCoolCount, bigGreatCount, bigGoodCount, bigBadCount)
            ChartDifficulty.LIGHT -> JudgementCounts(lightCoolCount, lightGreatCount, lightGoodCount, lightBadCount)
            ChartDifficulty.NORMAL -> JudgementCounts(normalCoolCount, normalGreatCount, normalGoodCount, normalBadCount)
            ChartDifficulty.HYPER -> JudgementCounts(hyperCoolCount, hyperGreatCount, hyperGoodCount, hyperBadCount)
            ChartDifficulty.EX -> JudgementCounts(exCoolCount, exGreatCount, exGoodCount, exBadCount)
        }
    }

    // An absent option list is replaced by a new empty list, so callers can iterate the result
    // without a null check; for example a record without hyper_option_settings gives an empty list
    // for HYPER, while a present list is returned as decoded.
    fun optionSettings(difficulty: ChartDifficulty): List<String> {
        return when (difficulty) {
            ChartDifficulty.BIG -> bigOptionSettings ?: listOf<String>()
            ChartDifficulty.LIGHT -> lightOptionSettings ?: listOf<String>()
            ChartDifficulty.NORMAL -> normalOptionSettings ?: listOf<String>()
            ChartDifficulty.HYPER -> hyperOptionSettings ?: listOf<String>()
            ChartDifficulty.EX -> exOptionSettings ?: listOf<String>()
        }
    }

    companion object {
        /**
         * Holds LIGHT, NORMAL, HYPER and EX in that order and leaves out BIG, matching the
         * difficulties for which level() can return a non-null value; a caller indexing into it
         * gets LIGHT at 0 and EX at 3.
         */
        val gridDifficulties = listOf(
            ChartDifficulty.LIGHT,
            ChartDifficulty.NORMAL,
            ChartDifficulty.HYPER,
            ChartDifficulty.EX
        )
    }
}
