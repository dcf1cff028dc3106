/*
 * Row of the snapshot table: JSON text and save time, keyed by an id defaulting to 0.
 */
package com.velsavan.popscoreup.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "snapshot")
data class SnapshotEntity(
    @PrimaryKey val id: Int = 0,
    val json: String,
    val savedAt: String,
)
