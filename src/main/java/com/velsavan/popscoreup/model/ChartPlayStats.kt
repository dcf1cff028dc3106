/*
 * Holds a chart's serializable play counts, each null when not recorded, plus a list of option
 * setting strings.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.Serializable

// Play statistics and option settings recorded for a single chart.
@Serializable
data class ChartPlayStats(
    val clearCount: Int? = null,
    val playCount: Int? = null,
    val fullComboCount: Int? = null,
    val perfectCount: Int? = null,
    val highlightCount: Int? = null,
    val coolCount: Int? = null,
    val greatCount: Int? = null,
    val goodCount: Int? = null,
    val badCount: Int? = null,
    val optionSettings: List<String> = emptyList(),
) {
    companion object {
        /**
         * Shared default with every count null and no option settings; any argument-free instance
         * equals it under data class equality.
         */
        val empty = ChartPlayStats()
    }
}
