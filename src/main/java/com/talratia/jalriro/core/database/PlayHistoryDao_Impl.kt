/*
 * Implements the play_history operations on a RoomDatabase by preparing SQL statements directly on
 * a connection. Every write runs through performSuspending as a writable transaction. Reads either
 * run once read-only or, for observe, through createFlow, which re-runs the query whenever the
 * play_history table changes. Each read maps rows to PlayHistoryEntity by looking up column
 * indices by name, reading text and long columns directly, and checking thumbnail and uploader for
 * SQL NULL. Statements are always closed in a finally block, so a failed step or mapping does not
 * leave them open.
 */
package com.talratia.jalriro.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Takes the database at construction and builds the upsert adapter once, so every call reuses the
 * same insert and update SQL.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class PlayHistoryDao_Impl(
  __db: RoomDatabase,
) : PlayHistoryDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfPlayHistoryEntity: EntityUpsertAdapter<PlayHistoryEntity>
  init {
    this.__db = __db
    // Pairs an insert adapter with an update adapter: upsert first tries the insert and, if it
    // fails on a uniqueness conflict, runs the update for the same entity instead.
    this.__upsertAdapterOfPlayHistoryEntity = EntityUpsertAdapter<PlayHistoryEntity>(object : EntityInsertAdapter<PlayHistoryEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `play_history` (`itemKey`,`title`,`positionMs`,`durationMs`,`openedAt`,`thumbnail`,`uploader`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlayHistoryEntity) {
        // Parameters are bound by position, so this order must match the column list in the
        // INSERT: itemKey is 1 and uploader is 7.
        statement.bindText(1, entity.itemKey)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.positionMs)
        statement.bindLong(4, entity.durationMs)
        statement.bindLong(5, entity.openedAt)
        val _tmpThumbnail: String? = entity.thumbnail
        // A null thumbnail is stored as SQL NULL rather than as text, and the readers below turn
        // it back into null.
        if (_tmpThumbnail == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpThumbnail)
        }
        val _tmpUploader: String? = entity.uploader
        if (_tmpUploader == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUploader)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<PlayHistoryEntity>() {
      // Rewrites every column of the row whose itemKey matches, so an upsert of an existing key
      // replaces all stored values, including clearing thumbnail or uploader when they are null.
      protected override fun createQuery(): String = "UPDATE `play_history` SET `itemKey` = ?,`title` = ?,`positionMs` = ?,`durationMs` = ?,`openedAt` = ?,`thumbnail` = ?,`uploader` = ? WHERE `itemKey` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PlayHistoryEntity) {
        statement.bindText(1, entity.itemKey)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.positionMs)
        statement.bindLong(4, entity.durationMs)
        statement.bindLong(5, entity.openedAt)
        val _tmpThumbnail: String? = entity.thumbnail
        if (_tmpThumbnail == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpThumbnail)
        }
        val _tmpUploader: String? = entity.uploader
        if (_tmpUploader == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUploader)
        }
        // The eighth parameter is the WHERE key, so the update only touches the row with this
        // entity's itemKey.
        statement.bindText(8, entity.itemKey)
      }
    })
  }

  /**
   * Runs as a writable transaction, so the insert attempt and any fallback update happen together.
   */
  public override suspend fun upsert(entity: PlayHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPlayHistoryEntity.upsert(_connection, entity)
  }

  public override fun observe(): Flow<List<PlayHistoryEntity>> {
    val _sql: String = "SELECT * FROM play_history ORDER BY openedAt DESC"
    // Not wrapped in a transaction; the table name list tells createFlow which table's changes
    // should trigger a fresh query and a new emitted list.
    return createFlow(__db, false, arrayOf("play_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved once per query by column name, and a missing column throws instead
        // of reading the wrong slot.
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "openedAt")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUploader: Int = getColumnIndexOrThrow(_stmt, "uploader")
        val _result: MutableList<PlayHistoryEntity> = mutableListOf()
        // Each step advances one row in openedAt-descending order; an empty table ends the loop at
        // once and yields an empty list.
        while (_stmt.step()) {
          val _item: PlayHistoryEntity
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpOpenedAt: Long
          _tmpOpenedAt = _stmt.getLong(_columnIndexOfOpenedAt)
          // Nullable columns are checked with isNull first, so a SQL NULL becomes a Kotlin null.
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUploader: String?
          if (_stmt.isNull(_columnIndexOfUploader)) {
            _tmpUploader = null
          } else {
            _tmpUploader = _stmt.getText(_columnIndexOfUploader)
          }
          _item = PlayHistoryEntity(_tmpItemKey,_tmpTitle,_tmpPositionMs,_tmpDurationMs,_tmpOpenedAt,_tmpThumbnail,_tmpUploader)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<PlayHistoryEntity> {
    val _sql: String = "SELECT * FROM play_history ORDER BY openedAt DESC"
    // Same query and row mapping as observe, but read once in a read-only, non-transactional call
    // and returned as a plain list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "openedAt")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUploader: Int = getColumnIndexOrThrow(_stmt, "uploader")
        val _result: MutableList<PlayHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayHistoryEntity
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpOpenedAt: Long
          _tmpOpenedAt = _stmt.getLong(_columnIndexOfOpenedAt)
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUploader: String?
          if (_stmt.isNull(_columnIndexOfUploader)) {
            _tmpUploader = null
          } else {
            _tmpUploader = _stmt.getText(_columnIndexOfUploader)
          }
          _item = PlayHistoryEntity(_tmpItemKey,_tmpTitle,_tmpPositionMs,_tmpDurationMs,_tmpOpenedAt,_tmpThumbnail,_tmpUploader)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(key: String): PlayHistoryEntity? {
    val _sql: String = "SELECT * FROM play_history WHERE itemKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indices start at 1, so the key fills the single placeholder.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "openedAt")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUploader: Int = getColumnIndexOrThrow(_stmt, "uploader")
        val _result: PlayHistoryEntity?
        if (_stmt.step()) {
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpOpenedAt: Long
          _tmpOpenedAt = _stmt.getLong(_columnIndexOfOpenedAt)
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUploader: String?
          if (_stmt.isNull(_columnIndexOfUploader)) {
            _tmpUploader = null
          } else {
            _tmpUploader = _stmt.getText(_columnIndexOfUploader)
          }
          _result = PlayHistoryEntity(_tmpItemKey,_tmpTitle,_tmpPositionMs,_tmpDurationMs,_tmpOpenedAt,_tmpThumbnail,_tmpUploader)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trim(keep: Int) {
    // Keeps the keep newest rows by openedAt and deletes the rest. With five rows and keep 3, the
    // two oldest go. Keep 0 empties the table because the subquery returns no keys. A negative
    // keep means no limit in SQLite, so nothing is deleted.
    val _sql: String = "DELETE FROM play_history WHERE itemKey NOT IN (SELECT itemKey FROM play_history ORDER BY openedAt DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, keep.toLong())
        // A single step executes the DELETE; there are no result rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM play_history"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Removes every row in one statement inside a writable transaction, so observers of the
        // Flow then receive an empty list.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(keys: List<String>) {
    // The IN list is built at call time because its length depends on keys: three keys produce IN
    // (?,?,?).
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM play_history WHERE itemKey IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Keys are bound in list order to placeholders 1 through keys.size. Keys with no matching
        // row are simply ignored, and duplicates just repeat a value.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps directly to a String or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
