/*
 * Serializable bundle holding one ChartPlayStats each for big, light, normal, hyper and ex.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.Serializable

@Serializable
data class DetailPageStats(
    val big: ChartPlayStats,
    val light: ChartPlayStats,
    val normal: ChartPlayStats,
    val hyper: ChartPlayStats,
    val ex: ChartPlayStats,
)
