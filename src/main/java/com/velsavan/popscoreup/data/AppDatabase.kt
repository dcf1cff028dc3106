/*
 * Declares the Room database over three tables and hands out one shared instance, built on first
 * use with the version 1 to 2 migration registered.
 */
package com.velsavan.popscoreup.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [SnapshotEntity::class, CheckpointEntity::class, CheckpointSongsEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun snapshotDao(): SnapshotDao
    abstract fun checkpointDao(): CheckpointDao

    companion object {
        /** Version 2 moved the checkpoint's songs out of `checkpoints` into `song_checkpoints`. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // Copies each checkpoint's songsJson into song_checkpoints under the same id, then
            // overwrites the old column, which is NOT NULL and so cannot be set to null. IF NOT
            // EXISTS keeps the first step from failing if the table is already there.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `song_checkpoints` (`id` TEXT NOT NULL, `songsJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("INSERT INTO `song_checkpoints` (`id`, `songsJson`) SELECT `id`, `songsJson` FROM `checkpoints`")
                db.execSQL("UPDATE `checkpoints` SET `songsJson` = ?", arrayOf(""))
            }
        }

        /**
         * Volatile so the unlocked first read in getInstance sees an instance published by another
         * thread.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /** One instance per process; RoomScoreStore.create opens its store on it too. */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock so two threads that both passed the first check
                // build only one database. If no migration path exists for the stored version,
                // Room drops and rebuilds the tables instead of failing, and their rows are lost.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "pop-score-up.db"
                ).addMigrations(MIGRATION_1_2).fallbackToDestructiveMigration(true).build().also { instance = it }
            }
    }
}
