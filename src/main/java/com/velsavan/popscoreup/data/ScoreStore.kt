/*
 * Contract for snapshot persistence: loading, saving, JSON import from and export to a Uri, and
 * registering a suspend listener for saved snapshots.
 */
package com.velsavan.popscoreup.data

import android.net.Uri
import com.velsavan.popscoreup.model.ScoresSnapshot
import java.io.FileNotFoundException

interface ScoreStore {
    suspend fun loadSnapshot(): ScoresSnapshot?
    suspend fun saveSnapshot(snapshot: ScoresSnapshot)
    @Throws(FileNotFoundException::class)
    suspend fun importJson(uri: Uri)
    suspend fun exportJson(): Uri
    suspend fun setOnSnapshotSavedListener(listener: (suspend (ScoresSnapshot) -> Unit)?)
}
