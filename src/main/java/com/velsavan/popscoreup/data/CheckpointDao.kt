package com.velsavan.popscoreup.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.velsavan.popscoreup.engine.SyncEngine

/** One checkpoint row and its songs row, both keyed by the sync's checkpoint id. */
@Dao
interface CheckpointDao {
    /**
     * The default id means every caller shares one checkpoint row unless it passes another id.
     */
    @Query("SELECT * FROM checkpoints WHERE id = :id")
    suspend fun getCheckpoint(id: String = SyncEngine.CHECKPOINT_ID): CheckpointEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCheckpoint(entity: CheckpointEntity)

    /**
     * REPLACE keeps one songs row per id; saving again overwrites the earlier songs.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCheckpointSongs(entity: CheckpointSongsEntity)

    /**
     * Null when no songs row was saved for the id.
     */
    @Query("SELECT * FROM song_checkpoints WHERE id = :id")
    suspend fun getCheckpointSongs(id: String = SyncEngine.CHECKPOINT_ID): CheckpointSongsEntity?

    /** Deletes the checkpoint and its songs together. */
    suspend fun clearCheckpoint(id: String = SyncEngine.CHECKPOINT_ID)
}
