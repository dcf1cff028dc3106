@file:JvmName("PopnClassAdapterKt")

package com.velsavan.popscoreup.popnclass

import com.velsavan.popscoreup.model.ChartDifficulty

fun PopnClassChartInput.difficulty(): ChartDifficulty? {
    // Returns null when there is no '#' or nothing follows it; matching ignores case.
    val suffix = chartID.substringAfterLast('#', "")
    if (suffix.isEmpty()) return null
    return ChartDifficulty.entries.firstOrNull { it.name.equals(suffix, ignoreCase = true) }
}
