/*
 * Holds one parsed song, with a nullable level per difficulty.
 */
package com.velsavan.popscoreup.engine

data class MusicMetadata(
    val title: String,
    val genre: String,
    val artist: String,
    val lightLevel: Int?,
    val normalLevel: Int?,
    val hyperLevel: Int?,
    val exLevel: Int?,
    val jacketUrl: String?
)
