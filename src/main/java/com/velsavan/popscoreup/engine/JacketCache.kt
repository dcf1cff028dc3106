package com.velsavan.popscoreup.engine

import android.content.Context
import android.util.Log
import com.velsavan.popscoreup.model.Song
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class JacketCache(
    context: Context,
    private val client: EAmuseClient
) {
    /**
     * Created once at construction; the mkdirs result is ignored, so a missing folder shows up
     * only when a later write throws.
     */
    private val jacketDir = File(context.filesDir, "jackets").apply { mkdirs() }

    /**
     * Concurrent download of jacket images into [filesDir]/jackets/.
     * 只处理 http 远端；已经是 file:// 的跳过。
     * 已存在且非空的文件跳过下载，仅映射路径。
     */
    suspend fun cacheJackets(
        songs: List<Song>,
        referer: String = EAmuseClient.PLAYDATA_INDEX_URL,
        onProgress: (suspend (done: Int, total: Int, failed: Int) -> Unit)? = null
    ): Result = withContext(Dispatchers.IO) {
        // --- 1) 从原 song 列表里挑出需要下载的条目 ---
        val work = ArrayList<WorkItem>()
        // These songs count toward cached and toward both progress counts, but are never
        // downloaded.
        var alreadyLocal = 0
        songs.forEachIndexed { index, song ->
            val url = song.jacketUrl ?: return@forEachIndexed
            when {
                url.startsWith("file://") -> {
                    alreadyLocal++
                }
                // This prefix also matches https. Any other scheme reaches the else branch and is
                // neither counted nor changed.
                url.startsWith("http") -> {
                    val file = File(jacketDir, hashFilename(url))
                    work.add(WorkItem(index, url, file))
                }
                else -> Unit
            }
        }

        val total = work.size
        // When nothing is pending, the input list is returned as is and onProgress is never
        // called.
        if (total == 0) {
            return@withContext Result(songs = songs, cached = alreadyLocal, failed = 0)
        }

        // --- 2) 并发下载，结果写入 HashMap（避免重复 copy） ---
        val results = HashMap<Int, String>() // songIndex -> file://path
        // results is a plain HashMap written from concurrent coroutines, so every access goes
        // through this mutex.
        val resultsMutex = Mutex()
        val failed = AtomicInteger(0)
        val done = AtomicInteger(0)
        val semaphore = Semaphore(DOWNLOAD_CONCURRENCY)

        coroutineScope {
            work.map { item ->
                async<Unit> {
                    // The permit is taken before the outer try, so the finally block releases only
                    // a permit that was actually held.
                    semaphore.acquire()
                    try {
                        try {
                            val localUrl = "file://${item.file.absolutePath}"
                            // A zero-length file counts as missing and is downloaded again.
                            val exists = item.file.exists() && item.file.length() > 0L
                            if (!exists) {
                                val bytes = client.fetchBinary(item.remoteUrl, referer, 0L)
                                // 写入临时后重命名，避免半截文件被当成命中
                                val tmp = File(item.file.absolutePath + ".tmp")
                                tmp.writeBytes(bytes)
                                if (!tmp.renameTo(item.file)) {
                                    // rename 失败回退直接写
                                    item.file.writeBytes(bytes)
                                    tmp.delete()
                                }
                            }
                            // Existing files are recorded too, so cache hits count as cached just
                            // like fresh downloads.
                            resultsMutex.withLock { results[item.songIndex] = localUrl }
                        } catch (e: Exception) {
                            failed.incrementAndGet()
                            Log.w(TAG, "jacket fail: ${item.remoteUrl}", e)
                        }
                        // Counted after both success and failure, so the last item to finish sees
                        // nDone equal to total.
                        val nDone = done.incrementAndGet()
                        // Progress is reported every 8th completion and once more when all are
                        // done, so the callback runs about total/8 times. Both its counts add
                        // alreadyLocal: with 3 local and 5 queued, the last call reports
                        // (8, 8, failed).
                        if (onProgress != null && (nDone % 8 == 0 || nDone == total)) {
                            onProgress(alreadyLocal + nDone, alreadyLocal + total, failed.get())
                        }
                    } finally {
                        semaphore.release()
                    }
                }
            }.awaitAll()
        }

        // --- 3) 一次性拼回新 List（只 copy 命中的条目） ---
        val newSongs = songs.toMutableList()
        resultsMutex.withLock {
            // songIndex is the position in the input list, so only the matched positions get
            // copies and all others keep their original objects.
            results.forEach { (idx, url) -> newSongs[idx] = newSongs[idx].copy(jacketUrl = url) }
        }

        // With 3 local songs and 5 queued, of which 1 fails, cached is 3 + 4 = 7 and failed is 1.
        val cachedCount = alreadyLocal + results.size
        Log.d(TAG, "cacheJackets done cached=$cachedCount failed=${failed.get()} pendingWas=$total")
        Result(songs = newSongs, cached = cachedCount, failed = failed.get())
    }

    /** 取单个 jacket，缓存命中直接返回 file://，否则下载。 */
    suspend fun getOrDownload(url: String): String? = withContext(Dispatchers.IO) {
        when {
            url.startsWith("file://") -> url
            url.startsWith("http") -> {
                val file = File(jacketDir, hashFilename(url))
                if (file.exists() && file.length() > 0L) {
                    "file://${file.absolutePath}"
                } else {
                    try {
                        val bytes = client.fetchBinary(
                            url,
                            EAmuseClient.PLAYDATA_INDEX_URL,
                            0L
                        )
                        // Writes straight to the final file, so an interrupted write can leave a
                        // partial file behind.
                        file.writeBytes(bytes)
                        "file://${file.absolutePath}"
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to download jacket: $url", e)
                        // Returns null on failure, the same as for an unsupported scheme.
                        null
                    }
                }
            }
            else -> null
        }
    }

    private fun hashFilename(url: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(url.toByteArray())
        // Always 64 hex characters plus ".png", whatever the downloaded image format is.
        return digest.joinToString("") { "%02x".format(it) } + ".png"
    }

    data class Result(val songs: List<Song>, val cached: Int, val failed: Int)

    private data class WorkItem(val songIndex: Int, val remoteUrl: String, val file: File)

    companion object {
        private const val TAG = "JacketCache"
        /** 并发下载数。 */
        const val DOWNLOAD_CONCURRENCY = 4
    }
}
