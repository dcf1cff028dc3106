/*
 * Bundles every ranked chart with the current and legacy contributions and the class before and
 * after final truncation.
 */
package com.velsavan.popscoreup.popnclass

data class PopnClassResult(
    val rankedCharts: List<PopnClassRankedChart>,
    val currentContribution: Double,
    val legacyContribution: Double,
    val classBeforeFinalTruncation: Double,
    val displayedClass: Double,
) {
    val selectedCharts: List<PopnClassRankedChart>
        get() = rankedCharts.filter { it.contributesToClass }
}
