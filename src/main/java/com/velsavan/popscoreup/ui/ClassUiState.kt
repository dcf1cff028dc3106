/*
 * Carries the class screen's data, and @Immutable lets Compose treat equal instances as unchanged.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.runtime.Immutable
import com.velsavan.popscoreup.model.Song
import com.velsavan.popscoreup.popnclass.PopnClassResult

@Immutable
internal data class ClassUiState(
    val result: PopnClassResult?,
    val unresolvedTitles: List<String>,
    val songLookup: Map<String, Song>,
    val konamiClass: Double?,
) {
    companion object {
        /**
         * Starting state with no result, empty collections and no konamiClass.
         */
        val empty = ClassUiState(null, emptyList(), emptyMap(), null)
    }
}
