/*
 * Enumerates sort keys, each encoded in JSON as the lowercase string from its SerialName rather
 * than the constant's own name.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SortKey {
  @SerialName("title") TITLE,
  @SerialName("artist") ARTIST,
  @SerialName("genre") GENRE,
  @SerialName("best") BEST,
  @SerialName("played") PLAYED,
  @SerialName("rank") RANK,
  @SerialName("level") LEVEL,
}
