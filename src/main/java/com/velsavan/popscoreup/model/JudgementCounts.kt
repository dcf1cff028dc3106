package com.velsavan.popscoreup.model

/** Per-judgement counts. Each is null when unknown. */
data class JudgementCounts(
    val cool: Int?,
    val great: Int?,
    val good: Int?,
    val bad: Int?,
) {
    /**
     * False only when all four counts are unknown; zero counts still count as a value.
     */
    val hasAnyValue: Boolean get() = cool != null || great != null || good != null || bad != null
}
