/*
 * Adapter output: the chart inputs plus the sorted titles of songs whose pool was unresolved.
 */
package com.velsavan.popscoreup.popnclass

data class PopnClassAdapterResult(
    val inputs: List<PopnClassChartInput>,
    val unresolvedPoolSongTitles: List<String>,
) {
    val unresolvedPoolSongCount: Int get() = unresolvedPoolSongTitles.size
}
