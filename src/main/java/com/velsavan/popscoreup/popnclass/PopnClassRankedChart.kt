/*
 * Pairs a chart input with its published score, ranks and selection flags, and derives points and
 * class share from the score.
 */
package com.velsavan.popscoreup.popnclass

data class PopnClassRankedChart(
    val input: PopnClassChartInput,
    val publishedHundredths: Int,
    val overallRank: Int,
    val poolRank: Int?,
    val isBestChartForSong: Boolean,
    val contributesToClass: Boolean,
) {
    val publishedPoints: Double
        get() = publishedHundredths.toDouble() / 100.0

    /**
     * For example, 4500 hundredths gives 45.00 points and a class share of 0.75.
     */
    val classContribution: Double
        get() = publishedHundredths.toDouble() / 6000.0
}
