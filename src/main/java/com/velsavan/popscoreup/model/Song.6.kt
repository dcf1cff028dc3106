package com.velsavan.popscoreup.model

import kotlinx.serialization.Serializable

/**
 * One record per title, with each stat in groups of five kept in the same order: big, light,
 * normal, hyper, ex. Only big lacks a matching level field. No property has a default, so with
 * kotlinx.serialization's defaults every key must be present in decoded input, or decoding throws
 * a MissingFieldException. A nullable field accepts an explicit null but not a missing key. Adding
 * a property without a default makes it required for all previously stored data.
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

    val bigMedal: String?,
    val lightMedal: String?,
    val normalMedal: String?,
    val hyperMedal: String?,
    val exMedal: String?,

    val bigRank: String?,
    val lightRank: String?,
    val normalRank: String?,
    val hyperRank: String?,
    val exRank: String?,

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
    val jacketUrl: String?,
    val classPool: String?,
)
