/*
 * Implements LocalPlaylistDao on Room's SQLite statement API over the `local_playlists` and
 * `local_playlist_items` tables. Both inserts go through prebuilt insert adapters and return the
 * new row id; renames, deletes and counts prepare their statements on a connection from
 * performSuspending. The observe methods are createFlow queries that re-run whenever the table they
 * read is invalidated. Each statement is closed in finally.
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

/**
 * The private helpers at the end are shared: one runs the id-only writes, one maps a playlist row,
 * and one maps item rows for three of the queries, so changing a helper changes every method that
 * calls it.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class LocalPlaylistDao_Impl(
  __db: RoomDatabase,
) : LocalPlaylistDao {
  private val __db: RoomDatabase

  /**
   * Built once in init; insertPlaylist and insertItem each reuse their own adapter.
   */
  private val __insertAdapterOfLocalPlaylistEntity: EntityInsertAdapter<LocalPlaylistEntity>

  private val __insertAdapterOfLocalPlaylistItemEntity: EntityInsertAdapter<LocalPlaylistItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLocalPlaylistEntity = object : EntityInsertAdapter<LocalPlaylistEntity>() {
      // An entity with id 0 is inserted with a NULL id, so the id returned by insertPlaylist is
      // the one SQLite assigned; source is the only nullable column here.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `local_playlists` (`id`,`name`,`isMusic`,`createdAt`,`source`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalPlaylistEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        // SQLite has no boolean type, so the flag is bound as the long 1 or 0.
        val _tmp: Int = if (entity.isMusic) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.createdAt)
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSource)
        }
      }
    }
    this.__insertAdapterOfLocalPlaylistItemEntity = object : EntityInsertAdapter<LocalPlaylistItemEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `local_playlist_items` (`id`,`playlistId`,`position`,`url`,`title`,`thumbnail`,`uploader`,`durationSec`,`addedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalPlaylistItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.playlistId)
        // position is stored exactly as given, widened from Int; nextPosition supplies the value
        // after the playlist's current highest position.
        statement.bindLong(3, entity.position.toLong())
        statement.bindText(4, entity.url)
        statement.bindText(5, entity.title)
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
        statement.bindLong(8, entity.durationSec)
        statement.bindLong(9, entity.addedAt)
      }
    }
  }

  /**
   * insertAndReturnId returns the id of the new row, which item rows can then carry as their
   * playlistId.
   */
  public override suspend fun insertPlaylist(p: LocalPlaylistEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfLocalPlaylistEntity.insertAndReturnId(_connection, p)
    _result
  }

  /**
   * Same as insertPlaylist for one item: a write transaction that returns the new item's row id.
   */
  public override suspend fun insertItem(item: LocalPlaylistItemEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfLocalPlaylistItemEntity.insertAndReturnId(_connection, item)
    _result
  }

  /**
   * Newest playlist first; each row is mapped by __readLocalPlaylistEntity after step() lands on
   * it.
   */
  public override fun observePlaylists(): Flow<List<LocalPlaylistEntity>> {
    val _sql: String = "SELECT * FROM local_playlists ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("local_playlists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LocalPlaylistEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readLocalPlaylistEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePlaylist(id: Long): Flow<LocalPlaylistEntity?> {
    val _sql: String = "SELECT * FROM local_playlists WHERE id = ?"
    // Watches the whole local_playlists table, so a change to any playlist re-runs this single-row
    // query and emits again.
    return createFlow(__db, false, arrayOf("local_playlists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A missing row is emitted as null, so a deleted playlist shows up as null.
        val _result: LocalPlaylistEntity?
        if (_stmt.step()) {
          _result = __readLocalPlaylistEntity(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeItems(id: Long): Flow<List<LocalPlaylistItemEntity>> {
    // Items come back in position order; rows with equal positions have no defined order among
    // themselves.
    val _sql: String = "SELECT * FROM local_playlist_items WHERE playlistId = ? ORDER BY position"
    // Only local_playlist_items is watched, so renaming the playlist does not re-run this query.
    return createFlow(__db, false, arrayOf("local_playlist_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        __readLocalPlaylistItemEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAllItems(): Flow<List<LocalPlaylistItemEntity>> {
    // Sorted by playlistId and then position, so each playlist's items arrive together and in
    // order, e.g. (1,0), (1,1), (2,0).
    val _sql: String = "SELECT * FROM local_playlist_items ORDER BY playlistId, position"
    return createFlow(__db, false, arrayOf("local_playlist_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readLocalPlaylistItemEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-time read of the same query as observeItems: read-only (true) and outside a transaction
   * (false), returning the list as it is at the moment of the call.
   */
  public override suspend fun items(id: Long): List<LocalPlaylistItemEntity> {
    val _sql: String = "SELECT * FROM local_playlist_items WHERE playlistId = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        __readLocalPlaylistItemEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rename(id: Long, name: String) {
    // Placeholders follow the SQL text, so name binds first and id second.
    val _sql: String = "UPDATE local_playlists SET name = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This statement names only local_playlists; the items of the playlist are removed by
   * deleteItemsOf with the same id.
   */
  public override suspend fun deletePlaylist(id: Long) {
    __executeWithId("DELETE FROM local_playlists WHERE id = ?", id)
  }

  public override suspend fun deleteItemsOf(id: Long) {
    __executeWithId("DELETE FROM local_playlist_items WHERE playlistId = ?", id)
  }

  /**
   * Removes one item by its own id; the others keep their positions, so a gap can appear: deleting
   * position 1 of 0, 1, 2 leaves 0 and 2.
   */
  public override suspend fun deleteItem(itemId: Long) {
    __executeWithId("DELETE FROM local_playlist_items WHERE id = ?", itemId)
  }

  public override suspend fun nextPosition(id: Long): Int {
    // COALESCE turns the NULL MAX of an empty playlist into -1, so the first position is 0;
    // positions 0, 1, 2 give 3. Gaps are not filled: positions 0 and 5 give 6.
    val _sql: String = "SELECT COALESCE(MAX(position), -1) + 1 FROM local_playlist_items WHERE playlistId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: Int
        // An aggregate query yields one row, so the 0 in the else branch is only a fallback.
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

  /**
   * Returns how many items of playlist id carry this url, not a Boolean: 0 means absent, and 2
   * means the url was added twice.
   */
  public override suspend fun contains(id: Long, url: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM local_playlist_items WHERE playlistId = ? AND url = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, url)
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

  /**
   * Runs one write statement whose only placeholder is an id, inside a writable transaction.
   */
  private suspend fun __executeWithId(_sql: String, _id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, _id)
      // step() runs the write once and its result is dropped, so callers cannot tell whether any
      // row matched the id.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps the current row of a `local_playlists` query; isMusic is stored as 1 or 0.
   */
  private fun __readLocalPlaylistEntity(_stmt: SQLiteStatement): LocalPlaylistEntity {
    // Indexes are resolved by name on every call because this helper receives a statement that
    // observePlaylists or observePlaylist has already stepped onto a row.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfIsMusic: Int = getColumnIndexOrThrow(_stmt, "isMusic")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
    val _tmpId: Long
    _tmpId = _stmt.getLong(_columnIndexOfId)
    val _tmpName: String
    _tmpName = _stmt.getText(_columnIndexOfName)
    val _tmpIsMusic: Boolean
    val _tmp: Int
    _tmp = _stmt.getLong(_columnIndexOfIsMusic).toInt()
    // Any non-zero stored value reads back as true, not only 1.
    _tmpIsMusic = _tmp != 0
    val _tmpCreatedAt: Long
    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
    val _tmpSource: String?
    if (_stmt.isNull(_columnIndexOfSource)) {
      _tmpSource = null
    } else {
      _tmpSource = _stmt.getText(_columnIndexOfSource)
    }
    return LocalPlaylistEntity(_tmpId,_tmpName,_tmpIsMusic,_tmpCreatedAt,_tmpSource)
  }

  /**
   * Steps through every row of a `local_playlist_items` query and maps each one.
   */
  private fun __readLocalPlaylistItemEntities(_stmt: SQLiteStatement): List<LocalPlaylistItemEntity> {
    // Indexes are resolved once before the loop and reused for every row; a query with no rows
    // gives an empty list.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
    val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
    val _columnIndexOfUploader: Int = getColumnIndexOrThrow(_stmt, "uploader")
    val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
    val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
    val _result: MutableList<LocalPlaylistItemEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: LocalPlaylistItemEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpPlaylistId: Long
      _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
      val _tmpPosition: Int
      // Stored as a long and narrowed back to Int to match the entity field.
      _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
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
      val _tmpUploader: String?
      if (_stmt.isNull(_columnIndexOfUploader)) {
        _tmpUploader = null
      } else {
        _tmpUploader = _stmt.getText(_columnIndexOfUploader)
      }
      val _tmpDurationSec: Long
      _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
      val _tmpAddedAt: Long
      _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
      // Arguments are positional and must follow the constructor order: id, playlistId, position,
      // url, title, thumbnail, uploader, durationSec, addedAt.
      _item = LocalPlaylistItemEntity(_tmpId,_tmpPlaylistId,_tmpPosition,_tmpUrl,_tmpTitle,_tmpThumbnail,_tmpUploader,_tmpDurationSec,_tmpAddedAt)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Empty because every field is bound and read directly as a long or text, with booleans mapped
     * by hand, so no type converter is involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
