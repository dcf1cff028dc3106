package com.velsavan.popscoreup.engine

import android.content.Context
import java.io.File

/**
 * Stores a single epoch-millisecond timestamp as text; a missing, unreadable or non-numeric file
 * reads as never completed, so the sync becomes due.
 */
class DeepSyncStore(
    private val file: File,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    @Synchronized
    fun lastCompletedAtMs(): Long? = runCatching {
        file.takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull()
    }.getOrNull()

    fun isDue(): Boolean {
        val last = lastCompletedAtMs() ?: return true
        val elapsed = nowMs() - last
        // A negative interval means the clock moved backwards, so treat the sync as due.
        return elapsed < 0L || elapsed >= DEEP_SYNC_INTERVAL_MS
    }

    @Synchronized
    fun markCompleted(atMs: Long = nowMs()) {
        runCatching {
            file.parentFile?.mkdirs()
            // Write to a temp file first and rename, falling back to a direct write.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(atMs.toString())
            if (!tmp.renameTo(file)) {
                file.writeText(atMs.toString())
                tmp.delete()
            }
        }
    }

    companion object {
        /**
         * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val DEEP_SYNC_INTERVAL_MS: Long = 7L * 24 * 60 * 60 * 1000

        fun create(context: Context) = DeepSyncStore(File(context.applicationContext.filesDir, "last_deep_sync_at_ms"))
    }
}
