/*
 * Persists a set of string keys as one JSON array file, doing all I/O on the IO dispatcher while
 * locked on the store instance. An absent or unreadable file loads as an empty set, and saving an
 * empty set deletes the file, so both read back alike.
 */
package com.velsavan.popscoreup.engine

import android.content.Context
import com.velsavan.popscoreup.data.scoresJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

class DetailRetryStore(private val file: File) {
    suspend fun load(): MutableSet<String> = withContext(Dispatchers.IO) {
        synchronized(this@DetailRetryStore) {
            runCatching {
                if (!file.isFile) mutableSetOf()
                else scoresJson.decodeFromString(SetSerializer(String.serializer()), file.readText()).toMutableSet()
            }.getOrDefault(mutableSetOf())
        }
    }

    suspend fun save(keys: Set<String>) = withContext(Dispatchers.IO) {
        synchronized(this@DetailRetryStore) {
            if (keys.isEmpty()) {
                file.delete()
            } else {
                file.parentFile?.mkdirs()
                val tmp = File(file.parentFile, "${file.name}.tmp")
                tmp.writeText(scoresJson.encodeToString(SetSerializer(String.serializer()), keys))
                // If the rename fails, the temp contents are copied over the target and the temp
                // file is removed.
                if (!tmp.renameTo(file)) {
                    file.writeText(tmp.readText())
                    tmp.delete()
                }
            }
        }
    }

    companion object {
        fun create(context: Context) = DetailRetryStore(File(context.applicationContext.filesDir, "sync/pending-detail-keys.json"))
    }
}
