/*
 * Counts present items against a total and reports the share as a percentage.
 */
package com.velsavan.popscoreup.engine

data class CoverageMetric(val present: Int, val total: Int) {
    /**
     * A total of zero yields 0.0, and 3 present out of 4 yields 75.0.
     */
    val percentage: Double
        get() = if (total == 0) 0.0 else present.toDouble() / total * 100.0
}
