/*
 * Room DAO for the snapshot table: get reads only the row with id 0, and upsert replaces on key
 * conflict.
 */
package com.velsavan.popscoreup.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SnapshotDao {
    @Query("SELECT * FROM snapshot WHERE id = 0")
    suspend fun get(): SnapshotEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SnapshotEntity)
}
