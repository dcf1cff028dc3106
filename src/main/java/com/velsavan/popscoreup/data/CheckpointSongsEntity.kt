/*
 * Room entity for the song_checkpoints table, keyed by a string id, holding songsJson text.
 */
package com.velsavan.popscoreup.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "song_checkpoints")
data class CheckpointSongsEntity(
    @PrimaryKey val id: String,
    val songsJson: String
)
