/*
 * Implements DeletedHistoryDao on Room's SQLite statement API for the `deleted_history` table.
 * insertAll writes a whole batch through one insert adapter inside one transaction; delete builds
 * its IN list from the number of ids; observe re-runs whenever `deleted_history` is invalidated.
 */
package com.talratia.jalriro.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class DeletedHistoryDao_Impl(
  __db: RoomDatabase,
) : DeletedHistoryDao {
  private val __db: RoomDatabase

  /**
   * Built once in init; insertAll hands it the whole list, so each item is bound and stepped on
   * the same insert statement.
   */
  private val __insertAdapterOfDeletedHistoryEntity: EntityInsertAdapter<DeletedHistoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDeletedHistoryEntity = object : EntityInsertAdapter<DeletedHistoryEntity>() {
      // OR ABORT: a constraint clash, such as an id already in the table, fails the statement with
      // an exception instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `deleted_history` (`id`,`title`,`pageUrl`,`url`,`thumbnail`,`mimeType`,`quality`,`sizeBytes`,`durationSec`,`deletedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Binds in column-list order, ten placeholders with id first; pageUrl, thumbnail and quality
      // take the bindNull branch when null, and every other field is bound straight.
      protected override fun bind(statement: SQLiteStatement, entity: DeletedHistoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        val _tmpPageUrl: String? = entity.pageUrl
        if (_tmpPageUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPageUrl)
        }
        statement.bindText(4, entity.url)
        val _tmpThumbnail: String? = entity.thumbnail
        if (_tmpThumbnail == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpThumbnail)
        }
        statement.bindText(6, entity.mimeType)
        val _tmpQuality: String? = entity.quality
        if (_tmpQuality == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpQuality)
        }
        statement.bindLong(8, entity.sizeBytes)
        statement.bindLong(9, entity.durationSec)
        statement.bindLong(10, entity.deletedAt)
      }
    }
  }

  /**
   * The whole batch runs in one write transaction, so if any item fails under OR ABORT the
   * exception leaves performSuspending, the transaction is rolled back and none of the batch is
   * kept. An empty list writes nothing.
   */
  public override suspend fun insertAll(items: List<DeletedHistoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeletedHistoryEntity.insert(_connection, items)
  }

  public override fun observe(): Flow<List<DeletedHistoryEntity>> {
    // Newest deletion first by deletedAt; unlike the browser history query there is no LIMIT, so
    // every stored entry is emitted.
    val _sql: String = "SELECT * FROM deleted_history ORDER BY deletedAt DESC"
    return createFlow(__db, false, arrayOf("deleted_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Ten indexes are resolved by name on each run because SELECT * takes the table's column
        // order; a renamed or missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageUrl: Int = getColumnIndexOrThrow(_stmt, "pageUrl")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<DeletedHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeletedHistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // Each nullable column is checked with isNull before reading, so a stored NULL comes
          // back as Kotlin null instead of being read as text.
          val _tmpPageUrl: String?
          if (_stmt.isNull(_columnIndexOfPageUrl)) {
            _tmpPageUrl = null
          } else {
            _tmpPageUrl = _stmt.getText(_columnIndexOfPageUrl)
          }
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpQuality: String?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          // Arguments are positional and must follow the entity constructor's parameter order: id,
          // title, pageUrl, url, thumbnail, mimeType, quality, sizeBytes, durationSec, deletedAt.
          _item = DeletedHistoryEntity(_tmpId,_tmpTitle,_tmpPageUrl,_tmpUrl,_tmpThumbnail,_tmpMimeType,_tmpQuality,_tmpSizeBytes,_tmpDurationSec,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on every call because the IN list needs one placeholder per id: for ids [4,
   * 7, 9] it reads "DELETE FROM deleted_history WHERE id IN (?,?,?)". An empty list gives "IN ()",
   * which SQLite accepts and which matches no row.
   */
  public override suspend fun delete(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM deleted_history WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids bind in list order from index 1, so the n-th id fills the n-th placeholder; a
        // repeated id only matches the same row again.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table with one statement inside a write transaction; observe then emits an empty
   * list.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM deleted_history"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every field is bound and read directly as a long or text, with no type
     * converter involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
