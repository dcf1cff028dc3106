/*
 * Holds one chart row decoded with kotlinx.serialization, where SerialName maps snake_case JSON
 * keys onto the properties. Each of the five names big through ex has an Int plus medal and rank
 * strings, all defaulting to null when the key is absent.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Rank, title, genre and detail_url have no defaults, so decoding fails if any is missing.
 */
@Serializable
data class ProfileChartEntry(
    val rank: Int,
    val title: String,
    val genre: String,
    @SerialName("detail_url") val detailUrl: String,
    val big: Int? = null,
    val light: Int? = null,
    val normal: Int? = null,
    val hyper: Int? = null,
    val ex: Int? = null,

    @SerialName("big_medal") val bigMedal: String? = null,
    @SerialName("light_medal") val lightMedal: String? = null,
    @SerialName("normal_medal") val normalMedal: String? = null,
    @SerialName("hyper_medal") val hyperMedal: String? = null,
    @SerialName("ex_medal") val exMedal: String? = null,

    @SerialName("big_rank") val bigRank: String? = null,
    @SerialName("light_rank") val lightRank: String? = null,
    @SerialName("normal_rank") val normalRank: String? = null,
    @SerialName("hyper_rank") val hyperRank: String? = null,
    @SerialName("ex_rank") val exRank: String? = null
)
