/*
 * Serializable selector of ALL or one of LIGHT, NORMAL, HYPER and EX, with a display label and
 * matching ChartDifficulty for each.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.Serializable

@Serializable
enum class DifficultyFocus {
    ALL,
    LIGHT,
    NORMAL,
    HYPER,
    EX,
    ;

    val label: String
        get() = when (this) {
            ALL -> "All"
            LIGHT -> "LIGHT"
            NORMAL -> "NORMAL"
            HYPER -> "HYPER"
            EX -> "EX"
        }

    val chartDifficulty: ChartDifficulty?
        get() = when (this) {
            // ALL maps to null because it names no single ChartDifficulty.
            ALL -> null
            LIGHT -> ChartDifficulty.LIGHT
            NORMAL -> ChartDifficulty.NORMAL
            HYPER -> ChartDifficulty.HYPER
            EX -> ChartDifficulty.EX
        }
}
