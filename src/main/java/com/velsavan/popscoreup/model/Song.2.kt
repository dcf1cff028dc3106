package com.velsavan.popscoreup.model

import kotlinx.serialization.Serializable

/**
 * Serializable data holder for one song: title, genre, artist and detailUrl are required, and
 * every per-chart field defaults to null, so a chart with no data simply omits its fields when
 * decoded. The five chart prefixes (big, light, normal, hyper, ex) recur in each group; adding a
 * chart means adding a field to every group. There is no level field for big, unlike the other
 * four charts. All properties are private and the body declares no accessors, so values are only
 * reachable through serialization. Renaming a property changes its serialized key and breaks
 * decoding of existing data unless a SerialName keeps the old key.
 */
@Serializable
class Song(
    private val title: String,
    private val genre: String,
    private val artist: String,

    // per-chart values
    private val big: Int? = null,
    private val light: Int? = null,
    private val normal: Int? = null,
    private val hyper: Int? = null,
    private val ex: Int? = null,
    // medals
    private val bigMedal: String? = null,
    private val lightMedal: String? = null,
    private val normalMedal: String? = null,
    private val hyperMedal: String? = null,
    private val exMedal: String? = null,

    // rank
    private val bigRank: String? = null,
    private val lightRank: String? = null,
    private val normalRank: String? = null,
    private val hyperRank: String? = null,
    private val exRank: String? = null,
    //clear count

    private val bigClearCount: Int? = null,
    private val lightClearCount: Int? = null,
    private val normalClearCount: Int? = null,
    private val hyperClearCount: Int? = null,
    private val exClearCount: Int? = null,

    //play count
    private val bigPlayCount: Int? = null,
    private val lightPlayCount: Int? = null,
    private val normalPlayCount: Int? = null,
    private val hyperPlayCount: Int? = null,
    private val exPlayCount: Int? = null,

    //fullcombo count
    private val bigFullComboCount: Int? = null,
    private val lightFullComboCount: Int? = null,
    private val normalFullComboCount: Int? = null,
    private val hyperFullComboCount: Int? = null,
    private val exFullComboCount: Int? = null,

    // perfect count
    private val bigPerfectCount: Int? = null,
    private val lightPerfectCount: Int? = null,
    private val normalPerfectCount: Int? = null,
    private val hyperPerfectCount: Int? = null,
    private val exPerfectCount: Int? = null,

    // highlight count
    private val bigHighlightCount: Int? = null,
    private val lightHighlightCount: Int? = null,
    private val normalHighlightCount: Int? = null,
    private val hyperHighlightCount: Int? = null,
    private val exHighlightCount: Int? = null,

    // cool count
    private val bigCoolCount: Int? = null,
    private val lightCoolCount: Int? = null,
    private val normalCoolCount: Int? = null,
    private val hyperCoolCount: Int? = null,
    private val exCoolCount: Int? = null,

    // great count
    private val bigGreatCount: Int? = null,
    private val lightGreatCount: Int? = null,
    private val normalGreatCount: Int? = null,
    private val hyperGreatCount: Int? = null,
    private val exGreatCount: Int? = null,

    // good count
    private val bigGoodCount: Int? = null,
    private val lightGoodCount: Int? = null,
    private val normalGoodCount: Int? = null,
    private val hyperGoodCount: Int? = null,
    private val exGoodCount: Int? = null,

    // bad count
    private val bigBadCount: Int? = null,
    private val lightBadCount: Int? = null,
    private val normalBadCount: Int? = null,
    private val hyperBadCount: Int? = null,
    private val exBadCount: Int? = null,

    // option settings
    private val bigOptionSettings: List<String>? = null,
    private val lightOptionSettings: List<String>? = null,
    private val normalOptionSettings: List<String>? = null,
    private val hyperOptionSettings: List<String>? = null,
    private val exOptionSettings: List<String>? = null,

    private val lightLevel: Int? = null,
    private val normalLevel: Int? = null,
    private val hyperLevel: Int? = null,
    private val exLevel: Int? = null,

    private val detailUrl: String,
    private val jacketUrl: String? = null,
    private val classPool: String? = null
) {


}
