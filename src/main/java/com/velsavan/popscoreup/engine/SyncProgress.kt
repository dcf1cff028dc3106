/*
 * Snapshot of a sync's state. If maxPages is zero or less, the notification shows an indeterminate
 * progress bar.
 */
package com.velsavan.popscoreup.engine

data class SyncProgress(
    val phase: SyncPhase,
    val currentPage: Int = 0,
    val maxPages: Int = 0,
    val songCount: Int = 0,
    val message: String = "",
    val failureKind: SyncFailureKind? = null,
    val syncMode: SyncMode? = null
)
