/*
 * Carries one snapshot's counters, optional profile and song list, mapped to and from snake_case
 * JSON keys through kotlinx.serialization.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys for properties with defaults may be absent and then decode as null or an empty list, while
 * a missing scraped_at, source, pages_scraped or total_songs makes decoding fail.
 */
@Serializable
data class ScoresSnapshot(
    @SerialName("scraped_at") val scrapedAt: String,
    val source: String,
    @SerialName("pages_scraped") val pagesScraped: Int,
    @SerialName("detail_pages_enriched") val detailPagesEnriched: Int? = null,
    val profile: PlaydataProfile? = null,
    @SerialName("total_songs") val totalSongs: Int,
    @SerialName("jackets_matched") val jacketsMatched: Int? = null,
    @SerialName("jackets_total") val jacketsTotal: Int? = null,
    @SerialName("jackets_cached") val jacketsCached: Int? = null,
    @SerialName("levels_matched") val levelsMatched: Int? = null,
    val songs: List<Song> = emptyList(),
)
