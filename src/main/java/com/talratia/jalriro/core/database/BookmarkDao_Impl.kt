/*
 * Implements BookmarkDao on Room's SQLite statement API for the `bookmarks` table. insert goes
 * through a prebuilt INSERT OR REPLACE adapter, so saving a url again replaces its row. Both Flows
 * are built by createFlow and re-run whenever `bookmarks` is invalidated; observeIsSaved maps the
 * EXISTS result 1 or 0 to true or false.
 */
package com.talratia.jalriro.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class BookmarkDao_Impl(
  __db: RoomDatabase,
) : BookmarkDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call, so the statement text and the bind order
   * below have to change together.
   */
  private val __insertAdapterOfBookmarkEntity: EntityInsertAdapter<BookmarkEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBookmarkEntity = object : EntityInsertAdapter<BookmarkEntity>() {
      // OR REPLACE: a clash on the unique url index deletes the old row and inserts this one.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `bookmarks` (`id`,`title`,`url`,`createdAt`) VALUES (nullif(?, 0),?,?,?)"

      // Binds in the order of the column list: id to 1, title to 2, url to 3, createdAt to 4.
      // Through nullif(?, 0), an id of 0 is written as NULL, which an INTEGER PRIMARY KEY column
      // replaces with a fresh rowid.
      protected override fun bind(statement: SQLiteStatement, entity: BookmarkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.url)
        statement.bindLong(4, entity.createdAt)
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true); the suspend call returns after
   * the adapter has stepped the insert.
   */
  public override suspend fun insert(bookmark: BookmarkEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookmarkEntity.insert(_connection, bookmark)
  }

  public override fun observe(): Flow<List<BookmarkEntity>> {
    // Newest first: a larger createdAt sorts earlier, so bookmarks saved at 200 and 100 come out
    // as [200, 100].
    val _sql: String = "SELECT * FROM bookmarks ORDER BY createdAt DESC"
    // false means the query is not wrapped in a transaction; the array names the only table whose
    // changes make the flow query again.
    return createFlow(__db, false, arrayOf("bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name on each run because SELECT * leaves the column order to
        // the table; a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<BookmarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookmarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = BookmarkEntity(_tmpId,_tmpTitle,_tmpUrl,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeIsSaved(url: String): Flow<Boolean> {
    // EXISTS always yields exactly one row holding 1 or 0, so the branch where step() is false is
    // only a fallback.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM bookmarks WHERE url = ?)"
    return createFlow(__db, false, arrayOf("bookmarks")) { _connection ->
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

  /**
   * Removes every row with this exact url; a url with no row deletes nothing and does not throw.
   * The write to bookmarks makes both observe flows query again.
   */
  public override suspend fun deleteUrl(url: String) {
    val _sql: String = "DELETE FROM bookmarks WHERE url = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        // A DELETE returns no rows, so step() runs once for its effect and its result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column here is bound and read directly as a long or text, with no type
     * converter involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
