/*
 * Implements AppDatabase for Room. It builds the two DAOs lazily, creates and drops the three
 * tables from one name-to-SQL map, and checks on open that each listed table's columns match what
 * the entities expect. Room calls the open delegate's hooks while it opens the file: tables are
 * created on a fresh file, FTS triggers are dropped before migrations, the schema is validated,
 * and invalidation tracking starts on open. CREATE_TABLES also supplies the table names for
 * tracking and clearing. A table added there but not to EXPECTED_COLUMNS is created but never
 * validated.
 */
package com.velsavan.popscoreup.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class AppDatabase_Impl : AppDatabase() {
  private val _snapshotDao: Lazy<SnapshotDao> = lazy { SnapshotDao_Impl(this) }

  private val _checkpointDao: Lazy<CheckpointDao> = lazy { CheckpointDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate = object : RoomOpenDelegate(2, "9c4e2b7d1f0a3e5c8b6d4a2f1e0c9b8a", "3fb2680edd505f25aa2424879359ac67") {
    public override fun createAllTables(connection: SQLiteConnection) {
      // The linked map is walked in insertion order: snapshot, checkpoints, song_checkpoints. IF
      // NOT EXISTS makes a repeated run harmless.
      for (_sql in CREATE_TABLES.values) connection.execSQL(_sql)
    }

    public override fun dropAllTables(connection: SQLiteConnection) {
      // Uses the same keys, so every table in CREATE_TABLES is dropped, and no other.
      for (_table in CREATE_TABLES.keys) connection.execSQL("DROP TABLE IF EXISTS `$_table`")
    }

    public override fun onCreate(connection: SQLiteConnection) {
    }

    public override fun onOpen(connection: SQLiteConnection) {
      // Starts Room's change tracking on the opened connection so observers of these tables hear
      // about writes.
      internalInitInvalidationTracker(connection)
    }

    public override fun onPreMigrate(connection: SQLiteConnection) {
      dropFtsSyncTriggers(connection)
    }

    public override fun onPostMigrate(connection: SQLiteConnection) {
    }

    // Each table must match its entity column for column, as a generated delegate checks it.
    public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
      // For each table, builds the expected TableInfo with no foreign keys or indices, reads the
      // real one and compares them, stopping at the first mismatch. Example: if
      // checkpoints.profileJson were NOT NULL in the file, its notNull flag would differ and the
      // result would name checkpoints with both descriptions.
      for ((_table, _columns) in EXPECTED_COLUMNS) {
        // Destructures each ColumnSpec through its data-class component functions. No column has a
        // default value.
        val _expected = TableInfo(_table, _columns.associate { (name, type, notNull, pk) ->
          name to TableInfo.Column(name, type, notNull, pk, null, TableInfo.CREATED_FROM_ENTITY)
        }, emptySet(), emptySet())
        val _existing = TableInfo.read(connection, _table)
        if (_expected != _existing) {
          return RoomOpenDelegate.ValidationResult(false, "$_table.\n Expected:\n$_expected\n Found:\n$_existing")
        }
      }
      return RoomOpenDelegate.ValidationResult(true, null)
    }
  }

  /**
   * Registers all three table names for change tracking, with no shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mutableMapOf(), mutableMapOf(), *CREATE_TABLES.keys.toTypedArray())

  public override fun clearAllTables() {
    // Deletes the rows of every table in CREATE_TABLES. The false tells Room there are no foreign
    // keys to handle.
    super.performClear(false, *CREATE_TABLES.keys.toTypedArray())
  }

  /**
   * Each DAO reports the converters it needs. CheckpointDao_Impl reports none.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
    SnapshotDao::class to SnapshotDao_Impl.getRequiredConverters(),
    CheckpointDao::class to CheckpointDao_Impl.getRequiredConverters(),
  )

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

  /**
   * Every call returns the same DAO, built on first access.
   */
  public override fun snapshotDao(): SnapshotDao = _snapshotDao.value

  public override fun checkpointDao(): CheckpointDao = _checkpointDao.value

  /**
   * primaryKeyPosition is 1 for each table's single primary-key column and 0 for every other
   * column.
   */
  private data class ColumnSpec(val name: String, val type: String, val notNull: Boolean, val primaryKeyPosition: Int)

  private companion object {
    /**
     * Kept as a linked map so creation runs in a fixed order.
     */
    val CREATE_TABLES: Map<String, String> = linkedMapOf(
      "snapshot" to "CREATE TABLE IF NOT EXISTS `snapshot` (`id` INTEGER NOT NULL, `json` TEXT NOT NULL, `savedAt` TEXT NOT NULL, PRIMARY KEY(`id`))",
      "checkpoints" to "CREATE TABLE IF NOT EXISTS `checkpoints` (`id` TEXT NOT NULL, `phase` TEXT NOT NULL, `pageNum` INTEGER NOT NULL, `maxPages` INTEGER NOT NULL, `songCount` INTEGER NOT NULL, `songsJson` TEXT NOT NULL, `profileJson` TEXT, `syncMode` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "song_checkpoints" to "CREATE TABLE IF NOT EXISTS `song_checkpoints` (`id` TEXT NOT NULL, `songsJson` TEXT NOT NULL, PRIMARY KEY(`id`))",
    )

    /**
     * Must agree with the SQL in CREATE_TABLES column by column. profileJson is the only column
     * marked nullable here, matching the only column declared without NOT NULL.
     */
    val EXPECTED_COLUMNS: Map<String, List<ColumnSpec>> = mapOf(
      "snapshot" to listOf(
        ColumnSpec("id", "INTEGER", true, 1),
        ColumnSpec("json", "TEXT", true, 0),
        ColumnSpec("savedAt", "TEXT", true, 0),
      ),
      "checkpoints" to listOf(
        ColumnSpec("id", "TEXT", true, 1),
        ColumnSpec("phase", "TEXT", true, 0),
        ColumnSpec("pageNum", "INTEGER", true, 0),
        ColumnSpec("maxPages", "INTEGER", true, 0),
        ColumnSpec("songCount", "INTEGER", true, 0),
        ColumnSpec("songsJson", "TEXT", true, 0),
        ColumnSpec("profileJson", "TEXT", false, 0),
        ColumnSpec("syncMode", "TEXT", true, 0),
        ColumnSpec("startedAt", "INTEGER", true, 0),
      ),
      "song_checkpoints" to listOf(
        ColumnSpec("id", "TEXT", true, 1),
        ColumnSpec("songsJson", "TEXT", true, 0),
      ),
    )
  }
}
