package com.velsavan.popscoreup.popnclass

/**
 * The two song pools used by the class calculation, each with its own song limit.
 */
enum class PopnClassPool(val value: String) {
    CURRENT("new"),
    LEGACY("old");

    val songLimit: Int
        get() = when(this) {
            CURRENT -> 20
            LEGACY -> 40
        }

    companion object {
        fun from(value: String?): PopnClassPool? {
            // Returns null for a null or unrecognised value rather than throwing, so callers must
            // handle a missing pool.
            return entries.firstOrNull { it.value == value }
        }
    }
}
