package com.velsavan.popscoreup.model

import kotlinx.serialization.Serializable

@Serializable
class Song {
    /**
     * Grid difficulties follow ChartDifficulty declaration order, one per enum entry.
     */
    companion object {
        // Difficulties used for the chart grid.
        val gridDifficulties: List<ChartDifficulty> = ChartDifficulty.entries.toList()
    }
}
