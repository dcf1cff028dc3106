package com.velsavan.popscoreup.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Where an interrupted sync stands. Since version 2 the songs live in [CheckpointSongsEntity] and
 * songsJson stays empty.
 */
@Entity(tableName = "checkpoints")
data class CheckpointEntity(
    @PrimaryKey val id: String,
    val phase: String,
    val pageNum: Int,
    val maxPages: Int,
    val songCount: Int,
    val songsJson: String,
    val profileJson: String?,
    val syncMode: String,
    val startedAt: Long,
)
