/*
 * Holds a player's profile summary with recent and top chart entries, decoded via
 * kotlinx.serialization.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing chart lists decode as empty lists.
 */
@Serializable
data class PlaydataProfile(
    val profile: PlayerProfileSummary,
    @SerialName("recent_charts") val recentCharts: List<ProfileChartEntry> = emptyList(),
    @SerialName("top_charts") val topCharts: List<ProfileChartEntry> = emptyList(),
)
