/*
 * Implements SavedVideoDao on Room's SQLite statement API for the `saved_videos` table, keyed by
 * url. upsert pairs an INSERT with an UPDATE on url, so saving a url again rewrites its row. Both
 * Flows re-run whenever `saved_videos` is invalidated; delete builds its IN list from the urls.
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
 * Holds only the database and one upsert adapter built once in init; every method borrows a
 * connection for its own call and closes each statement it prepares.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SavedVideoDao_Impl(
  __db: RoomDatabase,
) : SavedVideoDao {
  private val __db: RoomDatabase

  /**
   * The adapter's upsert tries the INSERT first and, when that fails on a unique-key conflict,
   * runs the UPDATE for the same entity instead.
   */
  private val __upsertAdapterOfSavedVideoEntity: EntityUpsertAdapter<SavedVideoEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfSavedVideoEntity = EntityUpsertAdapter<SavedVideoEntity>(object : EntityInsertAdapter<SavedVideoEntity>() {
      // No conflict clause here, so a url already present makes this INSERT fail, which is the
      // signal the upsert adapter falls back on.
      protected override fun createQuery(): String = "INSERT INTO `saved_videos` (`url`,`title`,`thumbnail`,`uploader`,`durationSec`,`savedAt`) VALUES (?,?,?,?,?,?)"

      // Indexes are 1-based and follow the column list: url is 1 and savedAt is 6.
      protected override fun bind(statement: SQLiteStatement, entity: SavedVideoEntity) {
        statement.bindText(1, entity.url)
        statement.bindText(2, entity.title)
        val _tmpThumbnail: String? = entity.thumbnail
        // A null thumbnail is stored as SQL NULL; observe reads it back as null through its isNull
        // check.
        if (_tmpThumbnail == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpThumbnail)
        }
        statement.bindText(4, entity.uploader)
        statement.bindLong(5, entity.durationSec)
        statement.bindLong(6, entity.savedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<SavedVideoEntity>() {
      // url is set to the same value it is matched on, so the row keeps its key and only the other
      // five columns change.
      protected override fun createQuery(): String = "UPDATE `saved_videos` SET `url` = ?,`title` = ?,`thumbnail` = ?,`uploader` = ?,`durationSec` = ?,`savedAt` = ? WHERE `url` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SavedVideoEntity) {
        statement.bindText(1, entity.url)
        statement.bindText(2, entity.title)
        val _tmpThumbnail: String? = entity.thumbnail
        if (_tmpThumbnail == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpThumbnail)
        }
        statement.bindText(4, entity.uploader)
        statement.bindLong(5, entity.durationSec)
        statement.bindLong(6, entity.savedAt)
        // The seventh value is the WHERE key: the row with this entity's url.
        statement.bindText(7, entity.url)
      }
    })
  }

  /**
   * The flags mean a write inside a transaction, so the failed insert and the update it falls back
   * to commit or roll back together.
   */
  public override suspend fun upsert(entity: SavedVideoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSavedVideoEntity.upsert(_connection, entity)
  }

  public override fun observe(): Flow<List<SavedVideoEntity>> {
    val _sql: String = "SELECT * FROM saved_videos ORDER BY savedAt DESC"
    // The query runs on first collection and again after any write invalidates saved_videos; each
    // run emits the full list, newest savedAt first.
    return createFlow(__db, false, arrayOf("saved_videos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name once per run, so SELECT * does not depend on column order; a
        // missing column throws.
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUploader: Int = getColumnIndexOrThrow(_stmt, "uploader")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _result: MutableList<SavedVideoEntity> = mutableListOf()
        // Each step yields one row; an empty table leaves the loop at once and emits an empty
        // list.
        while (_stmt.step()) {
          val _item: SavedVideoEntity
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUploader: String
          _tmpUploader = _stmt.getText(_columnIndexOfUploader)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _item = SavedVideoEntity(_tmpUrl,_tmpTitle,_tmpThumbnail,_tmpUploader,_tmpDurationSec,_tmpSavedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun isSaved(url: String): Flow<Boolean> {
    // COUNT(*) > 0 always returns one row holding 0 or 1; for an unsaved url the count is 0, 0 > 0
    // gives 0, and the Flow emits false.
    val _sql: String = "SELECT COUNT(*) > 0 FROM saved_videos WHERE url = ?"
    return createFlow(__db, false, arrayOf("saved_videos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(urls: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM saved_videos WHERE url IN (")
    val _inputSize: Int = urls.size
    // Two urls give DELETE FROM saved_videos WHERE url IN (?,?); the text is built once, outside
    // the transaction, since its length depends only on the list size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Values bind in list order from index 1, matching the placeholders one to one; a repeated
        // url just matches the same row twice.
        for (_item: String in urls) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One step runs the DELETE; it returns no rows, and the write invalidates saved_videos so
        // both Flows re-run.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * All columns bind as text or long directly, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
