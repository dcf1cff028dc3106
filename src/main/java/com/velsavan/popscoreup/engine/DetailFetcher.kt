package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.engine.parsers.DetailPageParser
import com.velsavan.popscoreup.model.Song
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Fetch and parse a single detail page.

internal suspend fun SyncEngine.fetchDetailResult(
    i: Int,
    songs: List<Song>
): SyncEngine.DetailFetchResult {
    // A failure of one page becomes a result carrying the error, so one bad detail page never
    // cancels the rest of the batch.
    return try {
        val html = client.fetchPage(songs[i].detailUrl)
        val stats = DetailPageParser.parse(html)
        SyncEngine.DetailFetchResult(i, stats)
    } catch (e: CancellationException) {
        // Cancellation must propagate; catching it as an Exception would keep cancelled coroutines
        // running and report them as failures.
        throw e
    } catch (e: Exception) {
        SyncEngine.DetailFetchResult(i, null, e)
    }
}

// Batch detail fetch helper.
// Fetches every page of the batch in parallel and waits for all of them.

internal suspend fun CoroutineScope.fetchDetailChunk(
    batch: List<Int>, // Indices into songs
    engine: SyncEngine,
    songs: List<Song>
): List<SyncEngine.DetailFetchResult> {
    return batch.map { i ->
        async { engine.fetchDetailResult(i, songs) }
    }.awaitAll()
}
