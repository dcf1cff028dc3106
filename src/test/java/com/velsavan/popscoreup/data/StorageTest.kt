/*
 * Checks Room storage in three tests, each on a fresh database because SiteRule drops the
 * process-wide AppDatabase instance before and after every test. The first saves through
 * RoomScoreStore.create and reads back through a store built on getInstance. The second saves,
 * reads and clears a checkpoint together with its separate songs row. The third writes a version 1
 * database by hand with plain SQLite, then lets getInstance open it, so the migration must keep
 * the snapshot and carry the checkpoint's song list into its own row.
 */
package com.velsavan.popscoreup.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.velsavan.popscoreup.SiteRule
import com.velsavan.popscoreup.appContext
import com.velsavan.popscoreup.sampleSnapshot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Room storage: the snapshot, the checkpoint and the version 1 to 2 migration. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule
    val site = SiteRule()

    /**
     * A getter, so every use asks getInstance again; in the migration test it is first read only
     * after the version 1 file exists, so Room opens that file instead of creating a new one.
     */
    private val storeOnGetInstance get() = RoomScoreStore(appContext, AppDatabase.getInstance(appContext).snapshotDao())

    @Test
    fun aSnapshotSavedThroughCreateIsReadBackThroughGetInstance() = runBlocking {
        // assertEquals compares against a freshly built sample, so the store must give back every
        // field it was given.
        RoomScoreStore.create(appContext).saveSnapshot(sampleSnapshot())
        assertEquals(sampleSnapshot(), storeOnGetInstance.loadSnapshot())
    }

    @Test
    fun aCheckpointAndItsSongsAreSavedReadAndClearedTogether() = runBlocking {
        val dao = AppDatabase.getInstance(appContext).checkpointDao()
        // The arguments follow the column order of the version 1 checkpoints table: page 9 of 22,
        // 180 songs, an empty songsJson and no profile.
        val checkpoint = CheckpointEntity("main_sync", "SCORES", 9, 22, 180, "", null, "DEEP", 42L)
        dao.saveCheckpointSongs(CheckpointSongsEntity("main_sync", "[]"))
        dao.saveCheckpoint(checkpoint)
        assertEquals(checkpoint, dao.getCheckpoint())
        assertEquals("[]", dao.getCheckpointSongs()!!.songsJson)
        // One clearCheckpoint call must remove both rows, as the two null checks below require.
        dao.clearCheckpoint()
        assertNull(dao.getCheckpoint())
        assertNull(dao.getCheckpointSongs())
    }

    @Test
    fun aVersion1DatabaseOpensThroughTheMigrationWithItsSnapshotKept() = runBlocking {
        // Encoded with the app's own scoresJson, so the hand-written row holds what the store
        // itself would decode.
        val json = scoresJson.encodeToString(com.velsavan.popscoreup.model.ScoresSnapshot.serializer(), sampleSnapshot())
        // getInstance must open this same file name, or loadSnapshot would read a new empty
        // database and return null.
        val file = appContext.getDatabasePath("pop-score-up.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `snapshot` (`id` INTEGER NOT NULL, `json` TEXT NOT NULL, `savedAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `checkpoints` (`id` TEXT NOT NULL, `phase` TEXT NOT NULL, `pageNum` INTEGER NOT NULL, `maxPages` INTEGER NOT NULL, `songCount` INTEGER NOT NULL, `songsJson` TEXT NOT NULL, `profileJson` TEXT, `syncMode` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            db.insert("snapshot", null, ContentValues().apply { put("id", 0); put("json", json); put("savedAt", "then") })
            db.insert("checkpoints", null, ContentValues().apply {
                put("id", "main_sync"); put("phase", "SCORES"); put("pageNum", 1); put("maxPages", 22)
                put("songCount", 0); put("songsJson", "[]"); put("syncMode", "DEEP"); put("startedAt", 1L)
            })
            // Room reads this user_version on open, so the next getInstance runs the migration
            // from 1 to 2.
            db.version = 1
        }
        assertEquals(sampleSnapshot(), storeOnGetInstance.loadSnapshot())
        val dao = AppDatabase.getInstance(appContext).checkpointDao()
        assertEquals("[]", dao.getCheckpointSongs()!!.songsJson)
        // After migration the old checkpoint row's songsJson is blank, while the "[]" is found
        // through getCheckpointSongs.
        assertEquals("", dao.getCheckpoint()!!.songsJson)
    }
}
