/*
 * Lists five chart difficulty levels; kotlinx.serialization reads and writes each by its lowercase
 * @SerialName, not the constant's name.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ChartDifficulty {

    @SerialName("big")
    BIG,

    @SerialName("light")
    LIGHT,

    @SerialName("normal")
    NORMAL,

    @SerialName("hyper")
    HYPER,

    /**
     * Decoding fails by default for any string other than these five names.
     */
    @SerialName("ex")
    EX,
}
