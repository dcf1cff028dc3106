package com.velsavan.popscoreup.engine

import android.content.Context
import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.CheckpointDao
import com.velsavan.popscoreup.data.CheckpointEntity
import com.velsavan.popscoreup.data.CheckpointSongsEntity
import com.velsavan.popscoreup.data.scoresJson
import com.velsavan.popscoreup.engine.parsers.PageCountParser
import com.velsavan.popscoreup.engine.parsers.ScorePageParser
import com.velsavan.popscoreup.model.DetailPageStats
import com.velsavan.popscoreup.model.PlaydataProfile
import com.velsavan.popscoreup.model.Song
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.OkHttpClient

class SyncEngine(
    private val context: Context,
    private val db: AppDatabase,
    private val imageStorage: ImageStorage,
    private val httpClient: OkHttpClient,
    private val playdataWebSession: PlaydataWebSession
) {
    private val checkpointDao: CheckpointDao = db.checkpointDao()
    private val _progress = MutableStateFlow(SyncProgress())
    private lateinit var client: EAmuseClient
    private var activeSyncMode: SyncMode? = null

    private data class ScorePageResult(
        val page: Int,
        val songs: List<Song>,
        val pageCount: Int? = null
    )

    private data class DetailFetchResult(
        val songIndex: Int,
        val stats: DetailPageStats? = null,
        val error: Throwable? = null
    )

    private fun updateProgress(
        phase: SyncPhase,
        currentPage: Int = 0,
        maxPages: Int = 0,
        songCount: Int = 0,
        message: String = "",
        failureKind: SyncFailureKind? = null
    ): SyncProgress = SyncProgress(
        phase = phase,
        currentPage = currentPage,
        maxPages = maxPages,
        songCount = songCount,
        message = message,
        failureKind = failureKind,
        activeMode = activeSyncMode
    ).also {
        /**
         * Every progress snapshot is also published, carrying the current activeSyncMode.
         */
        _progress.value = it
    }

    // "new" wins over "old"; anything else yields no known pool.
    internal fun mergedClassPool(previous: String?, observed: String?): String? = when {
        // Either side being "new" yields "new", e.g. previous "old" with observed "new" gives
        // "new"; null and unknown strings fall through.
        previous == NEW_CLASS_POOL || observed == NEW_CLASS_POOL -> NEW_CLASS_POOL
        previous == OLD_CLASS_POOL || observed == OLD_CLASS_POOL -> OLD_CLASS_POOL
        else -> null
    }

    private suspend fun fetchScorePage(page: Int): ScorePageResult {
        val url =
            "https://p.eagate.573.jp/game/popn/popn29/playdata/mu_top.html?page=$page&version=-1&bemani=0&category=0&keyword=&sort=music&sort_type=up"
        val html = client.fetchPage(url)
        val songs = ScorePageParser.parse(html, URL(url))
        if (songs.isEmpty()) {
            // An empty page is treated as a failure rather than the end of data, so a short
            // response never silently truncates the song list; the message reports the page
            // one-based.
            throw IOException("Score page ${page + 1} was empty before the advertised page count")
        }
        return ScorePageResult(
            page = page,
            songs = songs,
            pageCount = PageCountParser.parse(html)
        )
    }

    private suspend fun fetchScoreWindow(pages: List<Int>): List<ScorePageResult> {
        return buildList {
            // Pages are fetched in chunks of four; each chunk runs in its own coroutineScope, so
            // the next chunk starts only after every fetch in the current one finishes, and one
            // failure cancels its chunk and propagates.
            pages.chunked(SCORE_DETAIL_FETCH_PARALLELISM).forEach { chunk ->
                addAll(coroutineScope { fetchScoreChunk(chunk, this@SyncEngine) })
            }
        }.sortedBy(ScorePageResult::page)
    }

    private suspend fun fetchDetailWindow(
        indices: List<Int>,
        songs: List<Song>
    ): List<DetailFetchResult> {
        return buildList {
            // Same chunking of four as score pages; results keep chunk order and are not
            // re-sorted, so callers match them by songIndex.
            indices.chunked(SCORE_DETAIL_FETCH_PARALLELISM).forEach { chunk ->
                addAll(coroutineScope { fetchDetailChunk(chunk, this@SyncEngine, songs) })
            }
        }
    }

    private suspend fun saveCheckpoint(
        phase: SyncPhase,
        page: Int,
        maxPages: Int,
        songs: List<Song>,
        profile: PlaydataProfile?,
        syncMode: SyncMode,
        persistSongs: Boolean
    ) {
        // Songs are written before the checkpoint row, so a saved checkpoint whose songs were
        // persisted never points at an older song list; when persistSongs is false the earlier
        // stored list is kept.
        if (persistSongs) {
            checkpointDao.saveCheckpointSongs(
                CheckpointSongsEntity(
                    "main_sync",
                    scoresJson.encodeToString(
                        ListSerializer(Song.serializer()),
                        songs
                    )
                )
            )
        }
        checkpointDao.saveCheckpoint(
            CheckpointEntity(
                "main_sync",
                phase = phase.name,
                pageNum = page,
                maxPages = maxPages,
                songCount = songs.size,
                "",
                profileJson = profile?.let {
                    scoresJson.encodeToString(PlaydataProfile.serializer(), it)
                },
                syncMode = syncMode.name,
                startedAt = System.currentTimeMillis()
            )
        )
    }

    companion object {
        private const val SCORE_DETAIL_FETCH_PARALLELISM = 4
        private const val NEW_CLASS_POOL = "new"
        private const val OLD_CLASS_POOL = "old"
    }
}
