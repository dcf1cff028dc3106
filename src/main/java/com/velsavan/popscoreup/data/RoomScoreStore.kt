/*
 * Persists one JSON-encoded scores snapshot through SnapshotDao and moves it to and from external
 * files. Loading decodes the stored JSON and runs JacketPathRepair against filesDir/jackets on the
 * IO dispatcher, writing the repaired JSON back when any URL changed. Saving and importing both go
 * through saveSnapshot, which upserts with a timestamp and then calls the registered listener.
 * Exporting copies the stored JSON into a cache file shared through FileProvider.
 */
package com.velsavan.popscoreup.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.velsavan.popscoreup.model.ScoresSnapshot
import java.io.File
import java.io.FileNotFoundException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RoomScoreStore(
    private val context: Context,
    private val dao: SnapshotDao
) : ScoreStore {

    /**
     * Null means no callback; it is replaced by each call to setOnSnapshotSavedListener.
     */
    private var onSnapshotSavedListener: (suspend (ScoresSnapshot) -> Unit)? = null

    override suspend fun setOnSnapshotSavedListener(listener: (suspend (ScoresSnapshot) -> Unit)?) {
        onSnapshotSavedListener = listener
    }

    override suspend fun loadSnapshot(): ScoresSnapshot? {
        val entity = dao.get() ?: return null
        val snapshot = scoresJson.decodeFromString<ScoresSnapshot>(entity.json)
        val repaired = withContext(Dispatchers.IO) {
            JacketPathRepair.repair(snapshot, File(context.filesDir, "jackets"))
        }
        // The write-back copies only json, so savedAt keeps its old value and the listener is not
        // called.
        if (repaired.changed > 0) {
            val updated = entity.copy(json = scoresJson.encodeToString(ScoresSnapshot.serializer(), repaired.snapshot))
            dao.upsert(updated)
        }
        return repaired.snapshot
    }

    override suspend fun saveSnapshot(snapshot: ScoresSnapshot) {
        val json = scoresJson.encodeToString(ScoresSnapshot.serializer(), snapshot)
        dao.upsert(
            SnapshotEntity(
                json = json,
                savedAt = Instant.now().toString()
            )
        )
        // Runs after the upsert, so the listener sees an already persisted snapshot; its
        // exceptions reach the caller.
        onSnapshotSavedListener?.invoke(snapshot)
    }

    @Throws(FileNotFoundException::class)
    override suspend fun importJson(uri: Uri) {
        // A null stream becomes IllegalArgumentException; a decode failure on the next step also
        // stops the import before anything is saved.
        val text = context.contentResolver.openInputStream(uri)?.use { input ->
            input.bufferedReader(Charsets.UTF_8).readText()
        } ?: throw IllegalArgumentException("Could not read file")
        val snapshot = scoresJson.decodeFromString<ScoresSnapshot>(text)
        saveSnapshot(snapshot)
    }

    override suspend fun exportJson(): Uri {
        val entity = dao.get() ?: throw IllegalStateException("No snapshot saved yet")
        // Each export overwrites the same scores.json.
        val file = File(File(context.cacheDir, "exports").apply { mkdirs() }, "scores.json")
        file.writeText(entity.json)
        // The authority must match a provider declared as packageName plus ".fileprovider".
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    companion object {
        fun create(context: Context): RoomScoreStore {
            val appContext = context.applicationContext!!
            return RoomScoreStore(appContext, AppDatabase.getInstance(appContext).snapshotDao())
        }
    }
}
