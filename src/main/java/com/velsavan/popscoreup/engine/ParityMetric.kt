/*
 * Percentage of matching items, or 0.0 when total is zero.
 */
package com.velsavan.popscoreup.engine

data class ParityMetric(
    val matching: Int,
    val total: Int
) {
    val percentage: Double
        get() = if (total == 0) 0.0 else (matching.toDouble() / total) * 100.0
}
