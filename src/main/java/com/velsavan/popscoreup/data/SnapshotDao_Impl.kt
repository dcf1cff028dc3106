/*
 * Saves and reads a JSON snapshot row in the snapshot table via Room. Upsert passes each entity to
 * an adapter that pairs an insert with an update keyed by id; get queries only id 0 and maps that
 * row back to an entity, or returns null.
 */
package com.velsavan.popscoreup.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class SnapshotDao_Impl(
  __db: RoomDatabase,
) : SnapshotDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfSnapshotEntity: EntityUpsertAdapter<SnapshotEntity>
  init {
    this.__db = __db
    // Insert is tried first; on a primary key conflict the adapter runs the update with the same
    // entity.
    this.__upsertAdapterOfSnapshotEntity = EntityUpsertAdapter<SnapshotEntity>(object : EntityInsertAdapter<SnapshotEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `snapshot` (`id`,`json`,`savedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SnapshotEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.json)
        statement.bindText(3, entity.savedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<SnapshotEntity>() {
      protected override fun createQuery(): String = "UPDATE `snapshot` SET `id` = ?,`json` = ?,`savedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SnapshotEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.json)
        statement.bindText(3, entity.savedAt)
        // The fourth placeholder is the WHERE key, so the update targets the row whose id equals
        // the entity's own id.
        statement.bindLong(4, entity.id.toLong())
      }
    })
  }

  /**
   * Runs as a writable transaction, so an insert attempt and any fallback update commit together.
   */
  public override suspend fun upsert(entity: SnapshotEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSnapshotEntity.upsert(_connection, entity)
  }

  public override suspend fun get(): SnapshotEntity? {
    // Fixed at id 0, the default id of SnapshotEntity, so rows saved under other ids are never
    // read here.
    val _sql: String = "SELECT * FROM snapshot WHERE id = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _result: SnapshotEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpSavedAt: String
          _tmpSavedAt = _stmt.getText(_columnIndexOfSavedAt)
          _result = SnapshotEntity(_tmpId,_tmpJson,_tmpSavedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even if a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
