/*
 * Implements HistoryDao on Room's SQLite statement API for the `browser_history` table. insert goes
 * through a prebuilt insert adapter; the reads and deletes prepare their statements on a connection
 * from performSuspending or createFlow and close them in finally. observe re-runs whenever
 * `browser_history` is invalidated.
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
public class HistoryDao_Impl(
  __db: RoomDatabase,
) : HistoryDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each insert call.
   */
  private val __insertAdapterOfHistoryEntity: EntityInsertAdapter<HistoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfHistoryEntity = object : EntityInsertAdapter<HistoryEntity>() {
      // With nullif(?, 0), an entity whose id is 0 is inserted with a NULL id; under OR ABORT a
      // clash on an existing id throws instead of overwriting that row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `browser_history` (`id`,`title`,`url`,`visitedAt`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.url)
        statement.bindLong(4, entity.visitedAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction; each call inserts one visit row through the adapter.
   */
  public override suspend fun insert(entry: HistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHistoryEntity.insert(_connection, entry)
  }

  public override fun observe(): Flow<List<HistoryEntity>> {
    // Only the 500 newest visits by visitedAt are emitted. Older rows stay in the table and move
    // into the list as newer ones are deleted.
    val _sql: String = "SELECT * FROM browser_history ORDER BY visitedAt DESC LIMIT 500"
    return createFlow(__db, false, arrayOf("browser_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Looked up by name each time the flow queries again, so the mapping follows whatever
        // column order SELECT * returns; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfVisitedAt: Int = getColumnIndexOrThrow(_stmt, "visitedAt")
        val _result: MutableList<HistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpVisitedAt: Long
          _tmpVisitedAt = _stmt.getLong(_columnIndexOfVisitedAt)
          _item = HistoryEntity(_tmpId,_tmpTitle,_tmpUrl,_tmpVisitedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every visit of this exact url at once, whatever its visitedAt, while delete(id) below
   * removes a single entry.
   */
  public override suspend fun deleteUrl(url: String) {
    val _sql: String = "DELETE FROM browser_history WHERE url = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Targets one row by id; an unknown id deletes nothing and does not throw.
   */
  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM browser_history WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all rows in one statement; observe then emits an empty list.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM browser_history"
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
