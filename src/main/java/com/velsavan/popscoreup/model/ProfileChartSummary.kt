/*
 * Picks the best-scoring difficulty of one profile chart entry and returns its score, rank and
 * medal together.
 */
package com.velsavan.popscoreup.model

object ProfileChartSummary {
    data class Best(val score: Int, val rank: String?, val medal: String?)

    // Highest positive score across all difficulties; the first one wins on ties.
    fun best(entry: ProfileChartEntry): Best? {
        /**
         * The list order big, light, normal, hyper, ex decides which difficulty wins a tie.
         */
        val candidates = listOf(
            Triple(entry.big, entry.bigRank, entry.bigMedal),
            Triple(entry.light, entry.lightRank, entry.lightMedal),
            Triple(entry.normal, entry.normalRank, entry.normalMedal),
            Triple(entry.hyper, entry.hyperRank, entry.hyperMedal),
            Triple(entry.ex, entry.exRank, entry.exMedal),
        )
            .filter { (score, _, _) -> score != null && score > 0 }
        val max = candidates.maxByOrNull { it.first ?: 0 } ?: return null
        /**
         * The !! cannot throw, because the filter kept only non-null scores.
         */
        return Best(max.first!!, max.second, max.third)
    }
}
