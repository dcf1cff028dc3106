package com.velsavan.popscoreup.engine

import android.content.Context
import com.velsavan.popscoreup.data.scoresJson
import com.velsavan.popscoreup.model.SongMetadata
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Persists the official pop'n music title catalog on disk, with an in-memory copy.
 * A stored catalog is only handed out while it matches the requested game version and is younger than the TTL.
 */
class CatalogStore(
    private val file: File,
    private val ttlMs: Long = DEFAULT_TTL_MS,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    companion object {
        const val DEFAULT_TTL_MS = 7L * 24 * 60 * 60 * 1000 // 1 week
        // The pop'n game edition this catalog belongs to
        const val GAME_VERSION = "popn29"
        fun create(context: Context) = CatalogStore(File(context.applicationContext.filesDir, "sync/music-catalog-cache.json"))
    }

    @Volatile private var memory: CachedCatalog? = null

    @Serializable
    data class CachedCatalog(
        val fetchedAtMs: Long,
        val gameVersion: String,
        val lookup: Map<String, SongMetadata>,
        val rows: Int,
        val pages: Int,
    )

    suspend fun loadFresh(gameVersion: String = GAME_VERSION): CachedCatalog? = withContext(Dispatchers.IO) {
        synchronized(this@CatalogStore) {
            // An unreadable or corrupt file yields null instead of throwing; only a successful
            // decode fills the memory copy.
            val cached = memory ?: runCatching {
                if (file.isFile) scoresJson.decodeFromString<CachedCatalog>(file.readText()) else null
            }.getOrNull()?.also { memory = it }
            // A catalog from another game version is treated as absent, even though it stays
            // cached in memory.
            if (cached == null || cached.gameVersion != gameVersion) return@withContext null
            val age = nowMs() - cached.fetchedAtMs
            // A negative age (fetch time in the future, e.g. after a clock change) counts as
            // stale, like anything older than the TTL.
            cached.takeIf { age in 0..ttlMs }
        }
    }

    suspend fun save(catalog: CachedCatalog) = withContext(Dispatchers.IO) {
        synchronized(this@CatalogStore) {
            // Memory is updated before the disk write, so readers see the new catalog even if
            // writing throws.
            memory = catalog
            file.parentFile?.mkdirs()
            // Write to a temp file and rename it over the cache; copy the contents over if the rename fails
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(scoresJson.encodeToString(catalog))
            // If the rename fails, the contents are copied in place, so that fallback write is not
            // atomic.
            if (!temp.renameTo(file)) {
                file.writeText(temp.readText())
                temp.delete()
            }
        }
    }

    suspend fun invalidate() = withContext(Dispatchers.IO) {
        synchronized(this@CatalogStore) {
            memory = null
            file.delete()
        }
    }
}
