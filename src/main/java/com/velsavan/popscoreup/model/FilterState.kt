/*
 * Holds a serializable filter selection whose default values mean no narrowing.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.Serializable

@Serializable
data class FilterState(
    val mode: FilterMode = FilterMode.ALL,
    val difficulty: DifficultyFocus = DifficultyFocus.ALL,
    /** Exact chart level (e.g. 10); null = any level. */
    val level: Int? = null,
) {
    /**
     * True when any single field differs from its default value.
     */
    val hasActiveFilters: Boolean
        get() = mode != FilterMode.ALL ||
            difficulty != DifficultyFocus.ALL ||
            level != null
}
