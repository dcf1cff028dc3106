/*
 * Pairs a SyncMode with changed chart entries, which default to an empty list.
 */
package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.ProfileChartEntry

data class SyncPlan(
    val mode: SyncMode,
    val changedEntries: List<ProfileChartEntry> = emptyList()
)
