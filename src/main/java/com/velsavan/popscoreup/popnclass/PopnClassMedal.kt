/*
 * Clear medals, each with the point bonus it adds to a chart and a display label. A medal is
 * parsed from the first character of a scraped medal code.
 */
package com.velsavan.popscoreup.popnclass

enum class PopnClassMedal {
    FAILED,
    EASY_CLEAR,
    ASSIST_CLEAR,
    NORMAL_CLEAR,
    FULL_COMBO,
    PERFECT;

    /**
     * Added to 3,750 × level plus the score above 50,000 in the calculator's formula.
     */
    val bonus: Int
        get() = when (this) {
            FAILED -> 0
            EASY_CLEAR -> 6_250
            ASSIST_CLEAR -> 10_000
            NORMAL_CLEAR -> 12_500
            FULL_COMBO -> 17_500
            PERFECT -> 21_250
        }

    val displayLabel: String
        get() = when (this) {
            FAILED -> "FAILED"
            EASY_CLEAR -> "EASY"
            ASSIST_CLEAR -> "ASSIST"
            NORMAL_CLEAR -> "CLEAR"
            FULL_COMBO -> "FULL COMBO"
            PERFECT -> "PERFECT"
        }

    companion object {
        /**
         * Only the first character is read. A null, empty or unlisted code gives null, which makes
         * the adapter skip that chart.
         */
        fun fromScrapedCode(code: String?): PopnClassMedal? = when (code?.firstOrNull()) {
            'a' -> PERFECT
            'b', 'c', 'd' -> FULL_COMBO
            'e', 'f', 'g' -> NORMAL_CLEAR
            'h', 'i', 'j' -> FAILED
            'k' -> ASSIST_CLEAR
            'l' -> EASY_CLEAR
            else -> null
        }
    }
}
