/*
 * Serializable list filter whose entries are written as lowercase names such as "played" or
 * "failed".
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FilterMode {
    @SerialName("all") ALL,
    @SerialName("played") PLAYED,
    @SerialName("unplayed") UNPLAYED,
    @SerialName("cleared") CLEARED,
    @SerialName("failed") FAILED,
}
