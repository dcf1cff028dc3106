/*
 * Fetches a batch of score pages concurrently in the caller's coroutine scope and returns only
 * after every page fetch has finished.
 */
package com.velsavan.popscoreup.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// === SCORE PAGE BATCH HELPERS ===

internal suspend fun SyncEngine.fetchScorePageResult(page: Int): SyncEngine.ScorePageResult {
    return fetchScorePage(page)
}

internal suspend fun CoroutineScope.fetchScoreChunk(
    batch: List<Int>,
    engine: SyncEngine
): List<SyncEngine.ScorePageResult> {
    // Results keep the batch's page order, not the order in which fetches complete.
    return batch.map { page ->
        async {
            engine.fetchScorePageResult(page)
        }
    }.awaitAll()
}
