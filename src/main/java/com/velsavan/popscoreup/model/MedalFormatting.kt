/*
 * Maps medal and rank codes to display labels and sorts medals into cleared or failed. Medal codes
 * are matched on their first character only, while rank codes must match a whole key. The chart
 * helpers read a song's medal for one difficulty and apply the same prefix checks.
 */
package com.velsavan.popscoreup.model

object MedalFormatting {
    /**
     * Prefixes in neither set, or a null or empty medal, are treated as neither cleared nor
     * failed.
     */
    private val clearPrefixes = setOf('a', 'b', 'c', 'd', 'e', 'f', 'g', 'k', 'l')
    private val failedPrefixes = setOf('h', 'i', 'j')

    private val medalLabels = mapOf(
        'a' to "PERFECT",
        'b' to "FULL COMBO",
        'c' to "FC+",
        'd' to "FC++",
        'e' to "CLEAR",
        'f' to "CLEAR+",
        'g' to "CLEAR++",
        'h' to "FAILED",
        'i' to "FAILED+",
        'j' to "FAILED++",
        'k' to "ASSIST",
        'l' to "EASY",
    )

    private val rankLabels = mapOf(
        "s_plus" to "S+",
        "s" to "S",
        "a3" to "AAA",
        "a2_plus" to "AA+",
        "a2" to "AA",
        "a1_plus" to "A+",
        "a1" to "A",
        "b_plus" to "B+",
        "b" to "B",
        "c" to "C",
        "d" to "D",
        "e" to "E",
    )

    /** Rank codes ordered from worst (E) to best (S+). */
    private val rankOrder = listOf(
        "e",
        "d",
        "c",
        "b",
        "b_plus",   // B+
        "a1",       // A
        "a1_plus",  // A+
        "a2",       // AA
        "a2_plus",  // AA+
        "a3",       // AAA
        "s",        // S
        "s_plus",   // S+
    )

    fun getMedalLabels(): Map<Char, String> = medalLabels

    fun getRankLabels(): Map<String, String> = rankLabels

    /** Rank codes, worst→best; display labels are in [rankLabels]. */
    fun getRankOrder(): List<String> = rankOrder

    fun medalLabel(code: String?): String? {
        // For example "a" and "abc" both give PERFECT; an empty, null or unmapped code gives null.
        val key = code?.firstOrNull() ?: return null
        return medalLabels[key]
    }

    fun rankLabel(code: String?): String? {
        if (code == null) return null
        // Unmapped codes fall back to their uppercased text, e.g. "x1" becomes "X1", so only null
        // yields null.
        return rankLabels[code] ?: code.uppercase()
    }

    fun isCleared(medal: String?): Boolean {
        val prefix = medal?.firstOrNull() ?: return false
        return prefix in clearPrefixes
    }

    fun isFailed(medal: String?): Boolean {
        val prefix = medal?.firstOrNull() ?: return false
        return prefix in failedPrefixes
    }

    fun isChartCleared(song: Song, difficulty: ChartDifficulty): Boolean =
        isCleared(song.medal(difficulty))

    fun isChartFailed(song: Song, difficulty: ChartDifficulty): Boolean =
        isFailed(song.medal(difficulty))
}
