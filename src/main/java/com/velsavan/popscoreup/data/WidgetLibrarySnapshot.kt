/*
 * Serializable record of one scrape's player profile, song and chart counts, and sync state.
 */
package com.velsavan.popscoreup.data

import kotlinx.serialization.Serializable

/**
 * Nullable profile fields let a snapshot omit player details, while counts and the sync flag must
 * always be present.
 */
@Serializable
data class WidgetLibrarySnapshot(
    val scrapedAt: String,
    val playerName: String?,
    val characterName: String?,
    val popnClassValue: Double?,
    val characterImagePath: String?,
    val playedSongs: Int,
    val clearedCharts: Int,
    val failedCharts: Int,
    val totalSongs: Int,
    val isSyncInProgress: Boolean,
    val syncPhase: String?,
)
