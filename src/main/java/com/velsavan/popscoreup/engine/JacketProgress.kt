package com.velsavan.popscoreup.engine

/**
 * Report jacket progress.
 * songCountSnapshot: song count captured when the sync started.
 */
internal fun SyncEngine.reportJacketProgress(done: Int, total: Int, songCountSnapshot: Int) {
    // The message shows raw counts, e.g. "Jackets: 3 / 10".
    updateProgress(SyncPhase.JACKETS, done, total, songCountSnapshot, "Jackets: $done / $total")
}
