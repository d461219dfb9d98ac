/*
 * Implements SearchHistoryDao on Room's SQLite statement API. Each method prepares a statement on
 * a connection from performSuspending or createFlow, binds arguments, steps it and closes it in
 * finally. Writes run as suspending transactional calls, and observe returns a Flow that reruns
 * the query whenever search_history is invalidated.
 */
package com.talratia.jalriro.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "ClassName")
public class SearchHistoryDao_Impl(
  __db: RoomDatabase,
) : SearchHistoryDao {
  private val __db: RoomDatabase

  /**
   * Pairs an INSERT with an UPDATE keyed on query. upsert tries the insert first and falls back to
   * the update when the key already exists, so searching "cats" twice leaves one row carrying the
   * newer searchedAt.
   */
  private val __upsertAdapterOfSearchQueryEntity: EntityUpsertAdapter<SearchQueryEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfSearchQueryEntity = EntityUpsertAdapter<SearchQueryEntity>(object :
        EntityInsertAdapter<SearchQueryEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `search_history` (`query`,`searchedAt`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SearchQueryEntity) {
        statement.bindText(1, entity.query)
        statement.bindLong(2, entity.searchedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<SearchQueryEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `search_history` SET `query` = ?,`searchedAt` = ? WHERE `query` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SearchQueryEntity) {
        statement.bindText(1, entity.query)
        statement.bindLong(2, entity.searchedAt)
        // The third argument is the WHERE key, so the row is matched by its own query text and
        // only searchedAt actually changes.
        statement.bindText(3, entity.query)
      }
    })
  }

  /**
   * The flags mark this call as a write and run it inside a transaction.
   */
  public override suspend fun upsert(entity: SearchQueryEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfSearchQueryEntity.upsert(_connection, entity)
  }

  public override fun observe(): Flow<List<SearchQueryEntity>> {
    val _sql: String = "SELECT * FROM search_history ORDER BY searchedAt DESC LIMIT 20"
    // Listing search_history as the observed table makes Room rerun this block after every write
    // to it, including the upsert, delete and clear below.
    return createFlow(__db, false, arrayOf("search_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so the column order of SELECT * does not matter, and a
        // missing column throws.
        val _columnIndexOfQuery: Int = getColumnIndexOrThrow(_stmt, "query")
        val _columnIndexOfSearchedAt: Int = getColumnIndexOrThrow(_stmt, "searchedAt")
        val _result: MutableList<SearchQueryEntity> = mutableListOf()
        // Rows arrive newest first. With fewer than 20 rows the list is shorter, and an empty
        // table emits an empty list.
        while (_stmt.step()) {
          val _item: SearchQueryEntity
          val _tmpQuery: String
          _tmpQuery = _stmt.getText(_columnIndexOfQuery)
          val _tmpSearchedAt: Long
          _tmpSearchedAt = _stmt.getLong(_columnIndexOfSearchedAt)
          _item = SearchQueryEntity(_tmpQuery,_tmpSearchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(query: String) {
    val _sql: String = "DELETE FROM search_history WHERE `query` = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A query that is not stored matches no row and leaves the table unchanged.
        _stmt.bindText(_argIndex, query)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM search_history"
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
     * No converters are needed because both columns map directly to text and integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
