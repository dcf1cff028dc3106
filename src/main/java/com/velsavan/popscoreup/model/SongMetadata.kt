/*
 * Carries one song's genre, title, artist, jacket image URL and per-difficulty levels, serialized
 * with kotlinx.serialization under snake_case JSON keys.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every level is nullable, so any difficulty can be absent for a song.
 */
@Serializable
data class SongMetadata(
    val genre: String,
    val title: String,
    val artist: String,
    @SerialName("jacket_url") val jacketUrl: String?,
    @SerialName("light_level") val lightLevel: Int?,
    @SerialName("normal_level") val normalLevel: Int?,
    @SerialName("hyper_level") val hyperLevel: Int?,
    @SerialName("ex_level") val exLevel: Int?,
    @SerialName("class_pool") val classPool: String? = null,
)
