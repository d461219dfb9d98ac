/*
 * Implements SiteDao on Room's SQLite statement API for the `sites` table. Inserts go through one
 * prebuilt insert adapter; every other method prepares its statement on a connection from
 * performSuspending or createFlow, binds its arguments, steps it and closes it in finally. observe
 * re-runs its query whenever `sites` is invalidated.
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

/**
 * Holds the database and one insert adapter shared by insert and insertAll; each method takes a
 * connection only for its own call.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SiteDao_Impl(
  __db: RoomDatabase,
) : SiteDao {
  private val __db: RoomDatabase

  /**
   * OR ABORT makes a conflicting row fail its statement with an exception instead of being
   * replaced or skipped.
   */
  private val __insertAdapterOfSiteEntity: EntityInsertAdapter<SiteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSiteEntity = object : EntityInsertAdapter<SiteEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the key.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sites` (`id`,`name`,`url`,`builtIn`,`position`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SiteEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.url)
        // builtIn is stored as 1 or 0; renameBuiltIn matches on builtIn = 1.
        val _tmp: Int = if (entity.builtIn) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        // position is an Int widened to Long for binding; observe narrows it back with toInt.
        statement.bindLong(5, entity.position.toLong())
      }
    }
  }

  /**
   * insertAndReturnId returns the rowid of the new row, so a site inserted with id 0 comes back
   * with the key SQLite assigned.
   */
  public override suspend fun insert(site: SiteEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSiteEntity.insertAndReturnId(_connection, site)
    _result
  }

  /**
   * All sites insert in one write transaction; if one aborts, the exception ends the transaction
   * without commit, so none of the list is kept.
   */
  public override suspend fun insertAll(sites: List<SiteEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSiteEntity.insert(_connection, sites)
  }

  public override fun observe(): Flow<List<SiteEntity>> {
    // id breaks ties, so sites with the same position come out in ascending id order, e.g.
    // positions 0 and 0 with ids 5 and 3 list 3 then 5.
    val _sql: String = "SELECT * FROM sites ORDER BY position ASC, id ASC"
    // Re-runs and emits the whole list after any write invalidates sites.
    return createFlow(__db, false, arrayOf("sites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once per run; a missing column throws instead of reading
        // the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfBuiltIn: Int = getColumnIndexOrThrow(_stmt, "builtIn")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<SiteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SiteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpBuiltIn: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBuiltIn).toInt()
          // Any non-zero stored value reads as true, not only the 1 that insert writes.
          _tmpBuiltIn = _tmp != 0
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = SiteEntity(_tmpId,_tmpName,_tmpUrl,_tmpBuiltIn,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sites"
    // Flags mean read-only and no transaction: a single SELECT needs neither.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the 0 fallback applies only if step finds none.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countUrlOrName(url: String, name: String): Int {
    // A row matching both url and name counts once, since OR tests each row a single time; one
    // site matching url and another matching name give 2.
    val _sql: String = "SELECT COUNT(*) FROM sites WHERE url = ? OR name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        // The second ? is name, so index 2 binds it after url at 1.
        _argIndex = 2
        _stmt.bindText(_argIndex, name)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(ids: List<Long>) {
    // One placeholder per id: three ids give IN (?,?,?).
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM sites WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The DELETE runs as a write in a transaction, and ids bind in list order from index 1.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // One step executes the DELETE; ids with no row are ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows marked built-in change; a user-added site with the same url keeps its name, and no
   * match leaves the table as it was.
   */
  public override suspend fun renameBuiltIn(url: String, name: String) {
    // Placeholders follow the SQL text, so name binds first and url second.
    val _sql: String = "UPDATE sites SET name = ? WHERE url = ? AND builtIn = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, url)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Booleans are bound as 0 or 1 by hand, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
