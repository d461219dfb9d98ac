/*
 * Stores bulk download jobs and their per-link items in the SQLite tables `bulk_jobs` and
 * `bulk_items` through Room, all over the one RoomDatabase passed in. Writes go through prebuilt
 * insert and update adapters, or a prepared DELETE, and each runs inside a write transaction
 * opened by performSuspending. Reads come in two forms. The one-shot suspend queries run once on a
 * read-only connection. The observe methods return Flows built by createFlow, which run the same
 * kind of query again whenever a table they name changes. Items point at their job only through
 * the `jobId` value they carry. Each delete touches only its own table, so removing a job and its
 * items takes both delete calls.
 */
package com.talratia.jalriro.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements BulkDao by mapping each entity field to a column by name. Every statement is
 * prepared, bound, stepped and closed inside the connection lambda that hands it out.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class BulkDao_Impl(
  private val __db: RoomDatabase,
) : BulkDao {
  /**
   * Inserts one job row and hands its rowid back to insertJob. It binds five parameters in the
   * same order as the column list in its query.
   */
  private val __insertAdapterOfBulkJobEntity: EntityInsertAdapter<BulkJobEntity> = object :
      EntityInsertAdapter<BulkJobEntity>() {
    // Because of nullif, an id of 0 is sent as NULL, so SQLite picks a fresh rowid; for example,
    // an entity with id 0 gets the next free id. Any other id is stored as given, and if that id
    // already exists, OR ABORT fails the statement with a constraint error.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `bulk_jobs` (`id`,`name`,`folder`,`createdAt`,`quality`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: BulkJobEntity) {
      // Binding the raw id, including 0, is what lets nullif in the query tell a new row from an
      // explicit key.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.folder)
      statement.bindLong(4, entity.createdAt)
      statement.bindText(5, entity.quality)
    }
  }

  /**
   * Inserts item rows for insertItems. The id uses the same nullif rule as jobs, so items built
   * with id 0 get fresh rowids.
   */
  private val __insertAdapterOfBulkItemEntity: EntityInsertAdapter<BulkItemEntity> = object :
      EntityInsertAdapter<BulkItemEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `bulk_items` (`id`,`jobId`,`position`,`link`,`title`,`status`,`message`,`downloadId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: BulkItemEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.jobId)
      // Position is an Int in the entity but is bound as a 64-bit integer. It comes back through
      // getLong(...).toInt() on every read.
      statement.bindLong(3, entity.position.toLong())
      statement.bindText(4, entity.link)
      // Title may be null, so it is bound as SQL NULL rather than as text. The readers check
      // isNull on this column before calling getText.
      val _tmpTitle: String? = entity.title
      if (_tmpTitle == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpTitle)
      }
      statement.bindText(6, entity.status)
      val _tmpMessage: String? = entity.message
      if (_tmpMessage == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpMessage)
      }
      // The download id is bound as a plain integer with no null case, so the entity always
      // carries some value for it.
      statement.bindLong(8, entity.downloadId)
    }
  }

  /**
   * Overwrites every column of an existing item, matched by primary key. Parameters 1 to 8 fill
   * the SET list and parameter 9 fills the WHERE clause.
   */
  private val __updateAdapterOfBulkItemEntity: EntityDeleteOrUpdateAdapter<BulkItemEntity> = object
      : EntityDeleteOrUpdateAdapter<BulkItemEntity>() {
    // The id appears both in SET and in WHERE, and both take entity.id, so the key never changes.
    // A row whose id is not found is left alone, and no error is raised.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `bulk_items` SET `id` = ?,`jobId` = ?,`position` = ?,`link` = ?,`title` = ?,`status` = ?,`message` = ?,`downloadId` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: BulkItemEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.jobId)
      statement.bindLong(3, entity.position.toLong())
      statement.bindText(4, entity.link)
      val _tmpTitle: String? = entity.title
      if (_tmpTitle == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpTitle)
      }
      statement.bindText(6, entity.status)
      val _tmpMessage: String? = entity.message
      if (_tmpMessage == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpMessage)
      }
      statement.bindLong(8, entity.downloadId)
      // Binding the same id again as parameter 9 is what picks out the row to rewrite. A bind
      // order that did not match the SET list would shift every value into the wrong column.
      statement.bindLong(9, entity.id)
    }
  }

  /**
   * Runs as a write (readOnly false) inside a transaction. It returns the rowid SQLite gave the
   * new job, which is the value items must later carry as jobId.
   */
  public override suspend fun insertJob(job: BulkJobEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfBulkJobEntity.insertAndReturnId(_connection, job)
    _result
  }

  /**
   * Inserts the whole list inside one transaction, so if one row aborts, the exception leaves the
   * transaction and the earlier rows in the list are not kept. An empty list opens the transaction
   * and inserts nothing.
   */
  public override suspend fun insertItems(items: List<BulkItemEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfBulkItemEntity.insert(_connection, items)
  }

  /**
   * The row count returned by handle is dropped, so the caller cannot tell an update that matched
   * nothing from one that matched a row.
   */
  public override suspend fun updateItem(item: BulkItemEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfBulkItemEntity.handle(_connection, item)
  }

  /**
   * Emits every job with the newest createdAt first. A new list is emitted after any change to
   * `bulk_jobs`.
   */
  public override fun observeJobs(): Flow<List<BulkJobEntity>> {
    val _sql: String = "SELECT * FROM bulk_jobs ORDER BY createdAt DESC"
    // Only `bulk_jobs` is watched, so changes to item rows never make this flow emit again.
    return createFlow(__db, false, arrayOf("bulk_jobs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because SELECT * returns them in table order. A missing column
        // throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFolder: Int = getColumnIndexOrThrow(_stmt, "folder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _result: MutableList<BulkJobEntity> = mutableListOf()
        // Each step moves to the next result row and returns false after the last one. A table
        // with no rows yields an empty list, not null.
        while (_stmt.step()) {
          val _item: BulkJobEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFolder: String
          _tmpFolder = _stmt.getText(_columnIndexOfFolder)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          _item = BulkJobEntity(_tmpId,_tmpName,_tmpFolder,_tmpCreatedAt,_tmpQuality)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the prepared statement even when reading a column throws
        // partway through the loop.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the job with this id, or null when no such row exists. The query runs again after any
   * `bulk_jobs` change, even one to another job, so the same value can be emitted more than once.
   */
  public override fun observeJob(id: Long): Flow<BulkJobEntity?> {
    val _sql: String = "SELECT * FROM bulk_jobs WHERE id = ?"
    return createFlow(__db, false, arrayOf("bulk_jobs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFolder: Int = getColumnIndexOrThrow(_stmt, "folder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _result: BulkJobEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFolder: String
          _tmpFolder = _stmt.getText(_columnIndexOfFolder)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          _result = BulkJobEntity(_tmpId,_tmpName,_tmpFolder,_tmpCreatedAt,_tmpQuality)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the items of one job sorted by position, and emits again on any write to `bulk_items`.
   * An unknown jobId gives an empty list.
   */
  public override fun observeItems(jobId: Long): Flow<List<BulkItemEntity>> {
    val _sql: String = "SELECT * FROM bulk_items WHERE jobId = ? ORDER BY position"
    // Only `bulk_items` is watched. Deleting the job row alone does not re-emit here, while
    // deleteItems does.
    return createFlow(__db, false, arrayOf("bulk_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, jobId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _result: MutableList<BulkItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BulkItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJobId: Long
          _tmpJobId = _stmt.getLong(_columnIndexOfJobId)
          val _tmpPosition: Int
          // The stored integer is narrowed to Int, so a value outside the Int range would wrap
          // rather than fail.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          _item =
              BulkItemEntity(_tmpId,_tmpJobId,_tmpPosition,_tmpLink,_tmpTitle,_tmpStatus,_tmpMessage,_tmpDownloadId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every item of every job, grouped by jobId and then ordered by position inside each job.
   * It emits again on any write to `bulk_items`.
   */
  public override fun observeAllItems(): Flow<List<BulkItemEntity>> {
    val _sql: String = "SELECT * FROM bulk_items ORDER BY jobId, position"
    return createFlow(__db, false, arrayOf("bulk_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _result: MutableList<BulkItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BulkItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJobId: Long
          _tmpJobId = _stmt.getLong(_columnIndexOfJobId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          _item =
              BulkItemEntity(_tmpId,_tmpJobId,_tmpPosition,_tmpLink,_tmpTitle,_tmpStatus,_tmpMessage,_tmpDownloadId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the same rows as observeItems, read once and not watched afterwards.
   */
  public override suspend fun items(jobId: Long): List<BulkItemEntity> {
    val _sql: String = "SELECT * FROM bulk_items WHERE jobId = ? ORDER BY position"
    // The flags here are read-only and no transaction, the reverse of the writes, which pass false
    // and true.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, jobId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _result: MutableList<BulkItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BulkItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJobId: Long
          _tmpJobId = _stmt.getLong(_columnIndexOfJobId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          _item =
              BulkItemEntity(_tmpId,_tmpJobId,_tmpPosition,_tmpLink,_tmpTitle,_tmpStatus,_tmpMessage,_tmpDownloadId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one job once. It returns null when the id is not found.
   */
  public override suspend fun job(id: Long): BulkJobEntity? {
    val _sql: String = "SELECT * FROM bulk_jobs WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFolder: Int = getColumnIndexOrThrow(_stmt, "folder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _result: BulkJobEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFolder: String
          _tmpFolder = _stmt.getText(_columnIndexOfFolder)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          _result = BulkJobEntity(_tmpId,_tmpName,_tmpFolder,_tmpCreatedAt,_tmpQuality)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the items still in progress across all jobs, in the same jobId-then-position order as
   * observeAllItems.
   */
  public override suspend fun unfinished(): List<BulkItemEntity> {
    // The filter matches these exact status strings. An item whose status is spelled any other
    // way, including a difference in case, is left out.
    val _sql: String =
        "SELECT * FROM bulk_items WHERE status IN ('PENDING', 'CHECKING') ORDER BY jobId, position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _result: MutableList<BulkItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BulkItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJobId: Long
          _tmpJobId = _stmt.getLong(_columnIndexOfJobId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          _item =
              BulkItemEntity(_tmpId,_tmpJobId,_tmpPosition,_tmpLink,_tmpTitle,_tmpStatus,_tmpMessage,_tmpDownloadId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one item once by its primary key. It returns null when no row matches.
   */
  public override suspend fun item(id: Long): BulkItemEntity? {
    val _sql: String = "SELECT * FROM bulk_items WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
        val _result: BulkItemEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJobId: Long
          _tmpJobId = _stmt.getLong(_columnIndexOfJobId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpDownloadId: Long
          _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
          _result =
              BulkItemEntity(_tmpId,_tmpJobId,_tmpPosition,_tmpLink,_tmpTitle,_tmpStatus,_tmpMessage,_tmpDownloadId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every item row that has this jobId, inside a write transaction. A jobId with no items
   * removes nothing and raises no error.
   */
  public override suspend fun deleteItems(jobId: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM bulk_items WHERE jobId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, jobId)
      // One step runs the DELETE. The number of rows removed is not returned to the caller.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes only the `bulk_jobs` row with this id, so its items stay in `bulk_items` until
   * deleteItems is called with the same value.
   */
  public override suspend fun deleteJob(jobId: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM bulk_jobs WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, jobId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The list is empty because every column maps to Long, Int or String, so no type converters are
   * needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
