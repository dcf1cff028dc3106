/*
 * One scored chart as the adapter builds it, with chartID formed as songID, '#', and the
 * difficulty name.
 */
package com.velsavan.popscoreup.popnclass

data class PopnClassChartInput(
    val chartID: String,
    val songID: String,
    val pool: PopnClassPool,
    val level: Int,
    val score: Int,
    val medal: PopnClassMedal,
)
