/*
 * Runs one score sync against the remote site and saves the result as a snapshot. A caller
 * collects sync(), whose flow goes through preflight and profile, picks a mode, and then builds
 * the snapshot in one of three ways: profile only, patched stored songs, or a full rebuild from
 * catalogue, score pages, detail pages and jackets. Each phase is published twice, once as a flow
 * emission and once in the shared progress StateFlow, both through updateProgress, which also
 * stamps activeSyncMode. Score-page progress is checkpointed after each window so an interrupted
 * run of the same mode can resume, and detail pages that fail go to a retry store for later runs.
 */
package com.velsavan.popscoreup.engine

import android.util.Log
import com.velsavan.popscoreup.data.CheckpointDao
import com.velsavan.popscoreup.data.CheckpointEntity
import com.velsavan.popscoreup.data.CheckpointSongsEntity
import com.velsavan.popscoreup.data.ScoreStore
import com.velsavan.popscoreup.data.scoresJson
import com.velsavan.popscoreup.engine.parsers.MusicListParser
import com.velsavan.popscoreup.engine.parsers.PageCountParser
import com.velsavan.popscoreup.engine.parsers.ScorePageParser
import com.velsavan.popscoreup.model.DetailPageStats
import com.velsavan.popscoreup.model.PlaydataProfile
import com.velsavan.popscoreup.model.ProfileChartEntry
import com.velsavan.popscoreup.model.ScoresSnapshot
import com.velsavan.popscoreup.model.Song
import com.velsavan.popscoreup.model.SongMetadata
import java.io.IOException
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.builtins.ListSerializer

class SyncEngine(
    internal val client: EAmuseClient,
    private val scoreStore: ScoreStore,
    private val checkpointDao: CheckpointDao,
    private val jacketCache: JacketCache,
    private val catalogStore: CatalogStore,
    private val detailRetryStore: DetailRetryStore,
    private val deepSyncStore: DeepSyncStore
) {
    companion object {
        const val CHECKPOINT_ID = "main_sync"
        /**
         * A full or deep scrape that collects fewer songs than this from the score pages throws an
         * IOException, so the sync fails instead of saving a short snapshot.
         */
        const val MIN_ACCEPTABLE_SONGS = 400
        const val FAN_OUT_WIDTH = 4
        const val FAN_OUT_WINDOW = 8

        // Upper bounds on the paged loops.
        const val MAX_MUSIC_LIST_PAGES = 120
        /**
         * The loop in fetchScores stops here even if the site reports more pages; for example, an
         * advertised count of 90 still fetches only pages 0 to 80.
         */
        const val MAX_SCORE_PAGES = 81

        /**
         * The batch size for concurrent fetches inside one window: a window of 8 pages runs as two
         * batches of 4, one batch after the other.
         */
        private const val SCORE_DETAIL_FETCH_PARALLELISM = 4
        private const val NEW_CLASS_POOL = "new"
        private const val OLD_CLASS_POOL = "old"
        private const val TAG = "SyncEngine"

        /** The catalogue's version parameter that lists every song. */
        private const val ALL_VERSIONS = "-1"
    }

    /**
     * pageCount is whatever PageCountParser found on that page and may be null; fetchScores only
     * reads it from page 0.
     */
    internal data class ScorePageResult(
        val page: Int,
        val songs: List<Song>,
        val pageCount: Int? = null
    )

    /**
     * A null stats counts as a failed fetch in fetchDetails, whether or not error is set.
     */
    internal data class DetailFetchResult(
        val songIndex: Int,
        val stats: DetailPageStats? = null,
        val error: Throwable? = null
    )

    /**
     * Null until runSync picks a plan, so progress sent during preflight and profile carries no
     * mode.
     */
    private var activeSyncMode: SyncMode? = null

    /** The coroutine collecting the running sync, so cancel() can stop it. */
    private var runningSync: Job? = null

    private val _progress = MutableStateFlow(SyncProgress(SyncPhase.IDLE))
    val progress: StateFlow<SyncProgress> = _progress.asStateFlow()

    suspend fun isLoggedIn(): Boolean = client.isLoggedIn()

    /** Descarta o modo ativo e volta o progresso para IDLE. */
    fun cancel() {
        // The job belongs to whoever collected sync(), so cancelling it ends that collection with
        // a CancellationException, and no FAILED is emitted.
        runningSync?.cancel()
        activeSyncMode = null
        _progress.value = SyncProgress(SyncPhase.IDLE)
    }

    /**
     * Runs one sync: preflight, profile, the cheapest correct mode, then the pages that mode needs,
     * and saves the snapshot. Every step is also published on [progress]; the flow ends with
     * COMPLETED or FAILED (the failure's kind from [SyncFailureClassifier]).
     */
    fun sync(forceDeep: Boolean = false): Flow<SyncProgress> = flow {
        // Holds the collector's job so cancel() can reach it. The mode is cleared so no earlier
        // run's mode appears in this run's early progress.
        runningSync = currentCoroutineContext()[Job]
        activeSyncMode = null
        try {
            val snapshot = runSync(forceDeep)
            emit(updateProgress(SyncPhase.COMPLETED, songCount = snapshot.songs.size, message = "Saved ${snapshot.songs.size} songs"))
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the flow and is not reported as a FAILED sync.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "sync failed", e)
            emit(
                updateProgress(
                    SyncPhase.FAILED,
                    message = e.message ?: e.javaClass.simpleName,
                    failureKind = SyncFailureClassifier.classify(e)
                )
            )
        }
    }

    private suspend fun FlowCollector<SyncProgress>.runSync(forceDeep: Boolean): ScoresSnapshot {
        emit(updateProgress(SyncPhase.PREFLIGHT, message = "Checking the session"))
        val fresh = client.preflight()
        emit(updateProgress(SyncPhase.PROFILE, message = fresh.profile.playerName.orEmpty()))
        // A null here means no stored snapshot; it is passed to the planner and to the full path
        // as-is.
        val stored = scoreStore.loadSnapshot()
        // The planner returns DEEP whenever nothing usable is stored, so NOOP and QUICK always
        // have a stored snapshot.
        val plan = if (forceDeep || deepSyncStore.isDue()) SyncPlan(SyncMode.DEEP) else SyncModePlanner.plan(fresh, stored)
        activeSyncMode = plan.mode
        val snapshot = when (plan.mode) {
            SyncMode.NOOP -> QuickSyncEngine.profileOnlySnapshot(requireNotNull(stored), fresh)
            SyncMode.QUICK -> quickSnapshot(requireNotNull(stored), fresh, plan.changedEntries)
            SyncMode.FULL, SyncMode.DEEP -> fullSnapshot(fresh, stored, plan.mode)
        }
        emit(updateProgress(SyncPhase.FINALIZING, songCount = snapshot.songs.size, message = "Saving"))
        // The snapshot is saved before the checkpoint is cleared. If the run stops between the
        // two, only a stale checkpoint is left, and the next run of the same mode resumes from it.
        scoreStore.saveSnapshot(snapshot)
        checkpointDao.clearCheckpoint()
        // The deep schedule is reset only after the snapshot is saved, so a failed deep run stays
        // due.
        if (plan.mode == SyncMode.DEEP) deepSyncStore.markCompleted()
        return snapshot
    }

    /** QUICK: only the detail pages of the changed recent charts, glued onto the stored songs. */
    private suspend fun FlowCollector<SyncProgress>.quickSnapshot(
        stored: ScoresSnapshot,
        fresh: PlaydataProfile,
        changedEntries: List<ProfileChartEntry>
    ): ScoresSnapshot {
        // Changed entries are matched to stored songs by canonical detail URL. An entry with no
        // matching stored song gets no detail fetch here.
        val keys = changedEntries.map { SnapshotDiff.canonicalKey(it.detailUrl) }.toSet()
        val indices = stored.songs.indices.filter { SnapshotDiff.canonicalKey(stored.songs[it].detailUrl) in keys }
        return QuickSyncEngine.glue(stored, fresh, changedEntries, fetchDetails(indices, stored.songs))
    }

    /** FULL and DEEP: catalogue, every score page, the detail pages that changed, jackets. */
    private suspend fun FlowCollector<SyncProgress>.fullSnapshot(
        fresh: PlaydataProfile,
        stored: ScoresSnapshot?,
        mode: SyncMode
    ): ScoresSnapshot {
        // Only DEEP refreshes the catalogue; FULL uses the cache and fetches only when
        // catalogStore.loadFresh() returns null.
        val catalog = loadCatalog(refresh = mode == SyncMode.DEEP)
        val (scraped, pages) = fetchScores(fresh, mode)

        // Keyed by canonical detail URL so each scraped song can keep the class pool it had in the
        // stored snapshot.
        val storedByKey = stored?.songs?.associateBy { SnapshotDiff.canonicalKey(it.detailUrl) }.orEmpty()
        var levelsMatched = 0
        var jacketsMatched = 0
        var songs = scraped.map { song ->
            val meta = catalog[catalogKey(song.title, song.artist)]
            val storedPool = storedByKey[SnapshotDiff.canonicalKey(song.detailUrl)]?.classPool
            // A song missing from the catalogue keeps its stored pool if that pool is "new" or
            // "old", and otherwise has none; its levels and jacket are left as scraped.
            if (meta == null) return@map song.copy(classPool = mergedClassPool(storedPool, null))
            // levelsMatched counts catalogue hits. jacketsMatched counts hits whose catalogue
            // entry has a jacket URL, whether or not the jacket is later cached.
            levelsMatched++
            if (meta.jacketUrl != null) jacketsMatched++
            song.copy(
                lightLevel = meta.lightLevel,
                normalLevel = meta.normalLevel,
                hyperLevel = meta.hyperLevel,
                exLevel = meta.exLevel,
                jacketUrl = meta.jacketUrl ?: song.jacketUrl,
                classPool = mergedClassPool(storedPool, meta.classPool)
            )
        }

        // DEEP compares against nothing, so every played song gets its detail page again.
        val recentKeys = fresh.recentCharts.map { SnapshotDiff.canonicalKey(it.detailUrl) }.toSet()
        // Passing null as the stored songs means nothing counts as unchanged in DEEP. The retry
        // store's pending keys are handed in as well.
        val diff = SnapshotDiff.compute(songs, if (mode == SyncMode.DEEP) null else stored?.songs, recentKeys, detailRetryStore.load())
        val indices = songs.indices.filter { SnapshotDiff.canonicalKey(songs[it].detailUrl) in diff.changed }
        val stats = fetchDetails(indices, songs)
        // Songs whose detail page was fetched this run take the new stats; the rest are left as
        // they were.
        songs = songs.map { song -> stats[SnapshotDiff.canonicalKey(song.detailUrl)]?.let { song.withDetailStats(it) } ?: song }
        // Without a stored snapshot there is nothing to carry forward, so songs keep only this
        // run's details.
        if (stored != null) songs = SnapshotDiff.carryForward(songs, stored.songs, stats.keys)

        emit(updateProgress(SyncPhase.JACKETS, songCount = songs.size, message = "Jackets"))
        // jackets.songs replaces songs in the snapshot, and its size gives both totalSongs and
        // jacketsTotal.
        val jackets = jacketCache.cacheJackets(songs) { done, total, _ -> reportJacketProgress(done, total, songs.size) }

        return ScoresSnapshot(
            scrapedAt = Instant.now().toString(),
            source = EAmuseClient.BASE_URL,
            pagesScraped = pages,
            detailPagesEnriched = stats.size,
            profile = fresh,
            totalSongs = jackets.songs.size,
            jacketsMatched = jacketsMatched,
            jacketsTotal = jackets.songs.size,
            jacketsCached = jackets.cached,
            levelsMatched = levelsMatched,
            songs = jackets.songs,
        )
    }

    /** METADATA: the catalogue keyed by title and artist, from the cache unless [refresh]. */
    private suspend fun FlowCollector<SyncProgress>.loadCatalog(refresh: Boolean): Map<String, SongMetadata> {
        // A fresh cached catalogue returns straight away, and no METADATA progress is emitted.
        if (!refresh) catalogStore.loadFresh()?.let { return it.lookup }
        emit(updateProgress(SyncPhase.METADATA, message = "Music catalogue"))
        // This takes two list fetches. The all-versions list gives every song's metadata, and the
        // current-version list only decides which keys count as "new"; every other song is marked
        // "old".
        val (all, pages) = fetchMusicList(ALL_VERSIONS)
        // Keeps only the digit characters of GAME_VERSION for use as the version parameter.
        val currentVersion = CatalogStore.GAME_VERSION.filter { it.isDigit() }
        val newKeys = fetchMusicList(currentVersion).first.map { catalogKey(it.title, it.artist) }.toSet()
        val lookup = all.associate { meta ->
            val key = catalogKey(meta.title, meta.artist)
            key to meta.copy(classPool = if (key in newKeys) NEW_CLASS_POOL else OLD_CLASS_POOL)
        }
        catalogStore.save(
            CatalogStore.CachedCatalog(System.currentTimeMillis(), CatalogStore.GAME_VERSION, lookup, all.size, pages)
        )
        return lookup
    }

    private suspend fun fetchMusicList(version: String): Pair<List<SongMetadata>, Int> {
        val rows = mutableListOf<SongMetadata>()
        // The page count is unknown until page 0 is read, so it starts at 1. For example, if page
        // 0 reports 3 pages, pages 0, 1 and 2 are fetched.
        var pages = 1
        var page = 0
        while (page < minOf(pages, MAX_MUSIC_LIST_PAGES)) {
            val url = "${EAmuseClient.BASE_URL}/music/index.html?version=$version&page=$page"
            val html = client.fetchPage(url)
            rows += MusicListParser.parse(html, URL(url))
            // A page with no readable count ends the loop after page 0.
            if (page == 0) pages = PageCountParser.parse(html) ?: 1
            page++
        }
        // The second value is the advertised page count, not the number fetched, and can exceed
        // MAX_MUSIC_LIST_PAGES.
        return rows to pages
    }

    /**
     * Catalogue and scraped songs are joined on this exact string, so any difference in title or
     * artist text means no match.
     */
    private fun catalogKey(title: String, artist: String) = "$title|$artist"

    /**
     * SCORES: every score page, a window at a time, with a checkpoint after each window; a saved
     * checkpoint of the same mode is resumed from its page with its songs.
     */
    private suspend fun FlowCollector<SyncProgress>.fetchScores(
        profile: PlaydataProfile,
        mode: SyncMode
    ): Pair<List<Song>, Int> {
        val songs = mutableListOf<Song>()
        var page = 0
        var pageCount: Int? = null
        // A checkpoint from another mode is ignored. The songs are read only for a matching
        // checkpoint, and both the checkpoint and its songs must exist to resume.
        val checkpoint = checkpointDao.getCheckpoint()?.takeIf { it.syncMode == mode.name }
        val savedSongs = checkpoint?.let { checkpointDao.getCheckpointSongs() }
        if (checkpoint != null && savedSongs != null) {
            songs += scoresJson.decodeFromString(ListSerializer(Song.serializer()), savedSongs.songsJson)
            // pageNum is the next page to fetch. For example, 9 means pages 0 to 8 are already in
            // songs.
            page = checkpoint.pageNum
            pageCount = checkpoint.maxPages
        }
        emit(updateProgress(SyncPhase.SCORES, page, pageCount ?: 0, songs.size, "Score pages"))
        while (true) {
            // The page count comes with the first page, so until then a window is page 0 alone.
            val limit = minOf(pageCount ?: 1, MAX_SCORE_PAGES)
            if (page >= limit) break
            val window = (page until minOf(page + FAN_OUT_WINDOW, limit)).toList()
            val results = fetchScoreWindow(window)
            results.forEach { songs += it.songs }
            // Only reached with pageCount null on the window [0], so first() is page 0. A missing
            // count there is treated as a single page.
            pageCount = pageCount ?: results.first().pageCount ?: 1
            page = window.last() + 1
            // The checkpoint stores page as the next page, and pageCount uncapped.
            saveCheckpoint(SyncPhase.SCORES, page, pageCount, songs, profile, mode, persistSongs = true)
            emit(updateProgress(SyncPhase.SCORES, page, minOf(pageCount, MAX_SCORE_PAGES), songs.size, "Score pages: $page / $pageCount"))
        }
        if (songs.size < MIN_ACCEPTABLE_SONGS) {
            throw IOException("Only ${songs.size} songs on the score pages, fewer than $MIN_ACCEPTABLE_SONGS")
        }
        // page is the number of pages covered, resumed ones included, and it becomes pagesScraped.
        return songs to page
    }

    /** ENRICHMENT: detail pages by song index; failed pages go back to the retry store. */
    private suspend fun FlowCollector<SyncProgress>.fetchDetails(
        indices: List<Int>,
        songs: List<Song>
    ): Map<String, DetailPageStats> {
        val fetched = LinkedHashMap<String, DetailPageStats>()
        val failed = mutableSetOf<String>()
        emit(updateProgress(SyncPhase.ENRICHMENT, 0, indices.size, songs.size, "Detail pages: 0 / ${indices.size}"))
        // Each window reports progress once. done counts failures too, so the counter still
        // reaches indices.size when pages fail.
        for (window in indices.chunked(FAN_OUT_WINDOW)) {
            for (result in fetchDetailWindow(window, songs)) {
                // Results carry a song index, so their order within a window does not matter.
                val key = SnapshotDiff.canonicalKey(songs[result.songIndex].detailUrl)
                if (result.stats != null) fetched[key] = result.stats else failed += key
            }
            val done = fetched.size + failed.size
            emit(updateProgress(SyncPhase.ENRICHMENT, done, indices.size, songs.size, "Detail pages: $done / ${indices.size}"))
        }
        // The retry set is updated in place: successes leave it and failures join it. For example,
        // pending {a, b} with a fetched and c failed becomes {b, c}. Keys not attempted this run
        // stay as they were.
        val pending = detailRetryStore.load()
        pending -= fetched.keys
        pending += failed
        detailRetryStore.save(pending)
        return fetched
    }

    internal fun updateProgress(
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
        syncMode = activeSyncMode
    ).also {
        // Each value is both written to the shared StateFlow and returned for the caller to emit,
        // so observers of progress and collectors of sync() see the same steps.
        _progress.value = it
    }

    // "new" wins over "old"; anything else yields no known pool.
    internal fun mergedClassPool(previous: String?, observed: String?): String? = when {
        // Either side being "new" gives "new". For example, a stored "new" with a catalogue "old"
        // stays "new".
        previous == NEW_CLASS_POOL || observed == NEW_CLASS_POOL -> NEW_CLASS_POOL
        previous == OLD_CLASS_POOL || observed == OLD_CLASS_POOL -> OLD_CLASS_POOL
        else -> null
    }

    internal suspend fun fetchScorePage(page: Int): ScorePageResult {
        val url =
            "${EAmuseClient.BASE_URL}/playdata/mu_top.html?page=$page&version=$ALL_VERSIONS&bemani=0&category=0&keyword=&sort=music&sort_type=up"
        val html = client.fetchPage(url)
        val songs = ScorePageParser.parse(html, URL(url))
        // An empty page throws, which fails the whole sync instead of leaving a gap in the score
        // pages.
        if (songs.isEmpty()) {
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
            // Each batch runs in its own coroutineScope, which returns only when all work inside
            // it has finished, so batches run one after another.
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
        // Songs are written before the checkpoint row, so a saved checkpoint never points past
        // songs that were not stored.
        if (persistSongs) {
            checkpointDao.saveCheckpointSongs(
                CheckpointSongsEntity(
                    CHECKPOINT_ID,
                    scoresJson.encodeToString(
                        ListSerializer(Song.serializer()),
                        songs
                    )
                )
            )
        }
        checkpointDao.saveCheckpoint(
            CheckpointEntity(
                CHECKPOINT_ID,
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
}
