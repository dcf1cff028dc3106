/*
 * Implements CheckpointDao over two tables keyed by the same checkpoint id. Saves go through
 * insert adapters that bind each entity field in column order and replace any row with the same
 * id. Reads bind the id, step once, and either map the row or return null. Clearing deletes from
 * both tables inside one writing transaction. Each statement is closed in a finally block, so an
 * exception during bind or read does not leave it open.
 */
package com.velsavan.popscoreup.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class CheckpointDao_Impl(
  __db: RoomDatabase,
) : CheckpointDao {
  private val __db: RoomDatabase = __db

  /**
   * Bind positions 1 to 9 follow the column list in createQuery, so reordering a column means
   * changing both.
   */
  private val __insertAdapterOfCheckpointEntity: EntityInsertAdapter<CheckpointEntity> = object : EntityInsertAdapter<CheckpointEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `checkpoints` (`id`,`phase`,`pageNum`,`maxPages`,`songCount`,`songsJson`,`profileJson`,`syncMode`,`startedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CheckpointEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.phase)
      statement.bindLong(3, entity.pageNum.toLong())
      statement.bindLong(4, entity.maxPages.toLong())
      statement.bindLong(5, entity.songCount.toLong())
      statement.bindText(6, entity.songsJson)
      val _tmpProfileJson: String? = entity.profileJson
      // profileJson is the only nullable field, so it is the only place NULL can be bound.
      if (_tmpProfileJson == null) statement.bindNull(7) else statement.bindText(7, _tmpProfileJson)
      statement.bindText(8, entity.syncMode)
      statement.bindLong(9, entity.startedAt)
    }
  }

  /**
   * Writes the songs row on its own, so callers save it separately from the checkpoint row.
   */
  private val __insertAdapterOfCheckpointSongsEntity: EntityInsertAdapter<CheckpointSongsEntity> = object : EntityInsertAdapter<CheckpointSongsEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `song_checkpoints` (`id`,`songsJson`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CheckpointSongsEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.songsJson)
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction. The reads below ask for a
   * read-only connection with no transaction.
   */
  public override suspend fun saveCheckpoint(entity: CheckpointEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCheckpointEntity.insert(_connection, entity)
  }

  public override suspend fun saveCheckpointSongs(entity: CheckpointSongsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCheckpointSongsEntity.insert(_connection, entity)
  }

  public override suspend fun getCheckpoint(id: String): CheckpointEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM checkpoints WHERE id = ?")
    try {
      _stmt.bindText(1, id)
      // No row with this id returns null. id is the primary key, so at most one row can match and
      // a single step is enough.
      if (!_stmt.step()) return@performSuspending null
      // Looked up once because it is used twice: once to test for NULL and once to read the text.
      val _columnIndexOfProfileJson: Int = getColumnIndexOrThrow(_stmt, "profileJson")
      CheckpointEntity(
        id = _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
        phase = _stmt.getText(getColumnIndexOrThrow(_stmt, "phase")),
        pageNum = _stmt.getLong(getColumnIndexOrThrow(_stmt, "pageNum")).toInt(),
        maxPages = _stmt.getLong(getColumnIndexOrThrow(_stmt, "maxPages")).toInt(),
        songCount = _stmt.getLong(getColumnIndexOrThrow(_stmt, "songCount")).toInt(),
        songsJson = _stmt.getText(getColumnIndexOrThrow(_stmt, "songsJson")),
        profileJson = if (_stmt.isNull(_columnIndexOfProfileJson)) null else _stmt.getText(_columnIndexOfProfileJson),
        syncMode = _stmt.getText(getColumnIndexOrThrow(_stmt, "syncMode")),
        startedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "startedAt")),
      )
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getCheckpointSongs(id: String): CheckpointSongsEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM song_checkpoints WHERE id = ?")
    try {
      _stmt.bindText(1, id)
      if (!_stmt.step()) return@performSuspending null
      CheckpointSongsEntity(_stmt.getText(getColumnIndexOrThrow(_stmt, "id")), _stmt.getText(getColumnIndexOrThrow(_stmt, "songsJson")))
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both deletes run in the same transaction, so either both rows go or neither does. Deleting an
   * id with no rows is not an error, so clearing twice does nothing the second time.
   */
  public override suspend fun clearCheckpoint(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    for (_sql in listOf("DELETE FROM checkpoints WHERE id = ?", "DELETE FROM song_checkpoints WHERE id = ?")) {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        // The step result is ignored because a DELETE returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
