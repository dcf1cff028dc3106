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

    @SerialName("big_rank") val bigRankString: String? = null,
    @SerialName("light_rank") val lightRankString: String? = null,
    @SerialName("normal_rank") val normalRankString: String? = null,
    @SerialName("hyper_rank") val hyperRankString: String? = null,
    @SerialName("ex_rank") val exRankString: String? = null,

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
)
