/*
 * Holds per-mode play counts read from JSON; the timed modes use snake_case keys, and missing keys
 * stay null.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileModePlays(
    val normal: Int? = null,
    val extra: Int? = null,
    @SerialName("time_10") val time10: Int? = null,
    @SerialName("time_16") val time16: Int? = null,
)
