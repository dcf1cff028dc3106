package com.velsavan.popscoreup.ui

/** Whether the initial snapshot is still loading, failed, or is ready. */
sealed interface SnapshotLoadState {
    /**
     * No payload: each state is a single instance, compared by type.
     */
    data object Loading : SnapshotLoadState

    data object Error : SnapshotLoadState

    data object Ready : SnapshotLoadState
}
