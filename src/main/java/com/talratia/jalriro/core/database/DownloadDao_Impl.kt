/*
 * Keeps download records in the `downloads` SQLite table through Room and converts each row to a
 * DownloadEntity and back. Whole-row writes go through two adapters that init builds once, one for
 * insert and one for full update. Narrow UPDATE and DELETE statements change only a few columns.
 * Every read prepares a SELECT, finds each column by name and maps each stepped row using the
 * private enum converters at the end of the class. A non-zero deletedAt marks a row as trashed,
 * and most queries filter on it. The observe methods return Flows that Room re-runs after writes
 * to the table, and every statement is closed in a finally block.
 */
package com.talratia.jalriro.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.talratia.jalriro.core.model.ContentType
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.StreamProtocol
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements DownloadDao over the RoomDatabase passed to the constructor. Apart from that database
 * and the two adapters set in init, it holds no mutable state, so each result depends only on the
 * arguments and the current table contents. Enum and boolean columns are converted by private
 * functions in this class rather than by external converters, which is why the companion lists
 * none.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class DownloadDao_Impl(
  __db: RoomDatabase,
) : DownloadDao {
  /**
   * The database that every method borrows a connection from, either through performSuspending for
   * one-shot calls or through createFlow for observed queries. It is assigned once in init from
   * the constructor argument of the same name and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole DownloadEntity as a new row. Only insert uses it, returning the row id the
   * database reports for the new row.
   */
  private val __insertAdapterOfDownloadEntity: EntityInsertAdapter<DownloadEntity>

  /**
   * Overwrites every column of the row whose id equals the entity's id. Only update uses it, and
   * the number of rows it changed is not passed back to callers.
   */
  private val __updateAdapterOfDownloadEntity: EntityDeleteOrUpdateAdapter<DownloadEntity>
  init {
    // Both adapters are assigned here, before any DAO method can run, so insert and update never
    // reach an unset adapter.
    this.__db = __db
    this.__insertAdapterOfDownloadEntity = object : EntityInsertAdapter<DownloadEntity>() {
      // The column list and the bind indexes below must stay in the same order: placeholder n
      // receives whatever bind writes to index n. nullif(?, 0) turns an id of 0 into SQL NULL so
      // the database picks the key, while any other id is stored as given. For example, an entity
      // with id 0 is stored under a new key and insert returns that key, while an entity with id
      // 42 is written as 42. OR ABORT makes a constraint clash fail this statement instead of
      // replacing or skipping the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `downloads` (`id`,`title`,`pageUrl`,`sourceHost`,`thumbnail`,`url`,`audioUrl`,`filePath`,`mimeType`,`type`,`quality`,`totalBytes`,`downloadedBytes`,`audioTotalBytes`,`audioDownloadedBytes`,`status`,`error`,`durationSec`,`createdAt`,`completedAt`,`inVault`,`deletedAt`,`lastPlayedPositionMs`,`headers`,`protocol`,`extractAudio`,`clipStartMs`,`clipEndMs`,`slideImages`,`startAfter`,`wifiOnly`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills all 31 placeholders from the entity in column order. Non-null strings and longs bind
      // directly, and nullable strings bind SQL NULL when absent. Enums bind as their
      // constant-name text and booleans as 1 or 0, which are the forms every read path in this
      // class expects to find.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadEntity) {
        // The raw id is bound unchanged. Whether 0 means "assign a new key" is decided by the
        // nullif in the SQL text, not by this code.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        // Each nullable text column takes an explicit bindNull when the value is missing, so it is
        // stored as SQL NULL rather than as text. The readers call isNull on the same columns to
        // restore Kotlin null.
        val _tmpPageUrl: String? = entity.pageUrl
        if (_tmpPageUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPageUrl)
        }
        val _tmpSourceHost: String? = entity.sourceHost
        if (_tmpSourceHost == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSourceHost)
        }
        val _tmpThumbnail: String? = entity.thumbnail
        if (_tmpThumbnail == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpThumbnail)
        }
        // url, filePath and mimeType are non-null on the entity and are bound as text with no null
        // check; the readers also fetch them with getText and no isNull test.
        statement.bindText(6, entity.url)
        val _tmpAudioUrl: String? = entity.audioUrl
        if (_tmpAudioUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAudioUrl)
        }
        statement.bindText(8, entity.filePath)
        statement.bindText(9, entity.mimeType)
        // The content type is stored as its constant's name, so ContentType.AUDIO becomes the text
        // AUDIO. Reading goes through __ContentType_stringToEnum, which throws on any other text.
        // A renamed constant therefore also needs its stored text changed in existing rows.
        statement.bindText(10, __ContentType_enumToString(entity.type))
        val _tmpQuality: String? = entity.quality
        if (_tmpQuality == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpQuality)
        }
        // Four byte counters are kept, covering totals and progress for the video part and the
        // audio part. updateProgress and updateTransfer rewrite these same columns directly
        // without rebinding the rest of the row.
        statement.bindLong(12, entity.totalBytes)
        statement.bindLong(13, entity.downloadedBytes)
        statement.bindLong(14, entity.audioTotalBytes)
        statement.bindLong(15, entity.audioDownloadedBytes)
        // Status is stored as name text, such as QUEUED or FAILED. byStatus binds the same text
        // forms into its IN list, so the two must use the same converter for the match to work.
        statement.bindText(16, __DownloadStatus_enumToString(entity.status))
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpError)
        }
        // Duration and the two timestamps are stored as plain longs with no conversion. createdAt
        // is the sort key for observeAll and byStatus.
        statement.bindLong(18, entity.durationSec)
        statement.bindLong(19, entity.createdAt)
        statement.bindLong(20, entity.completedAt)
        // SQLite has no boolean type, so inVault is stored as 1 or 0. Readers treat any non-zero
        // value as true, so true and false each come back unchanged.
        val _tmp: Int = if (entity.inVault) 1 else 0
        statement.bindLong(21, _tmp.toLong())
        // deletedAt doubles as the trash marker. With 0 the row is seen by observeAll, byStatus,
        // findExisting and findSame. With a positive value it is seen by observeTrash and
        // trashOlderThan.
        statement.bindLong(22, entity.deletedAt)
        // The playback position in milliseconds; updatePosition changes this single column without
        // touching the rest of the row.
        statement.bindLong(23, entity.lastPlayedPositionMs)
        val _tmpHeaders: String? = entity.headers
        if (_tmpHeaders == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpHeaders)
        }
        // The protocol enum is stored as its name, HTTP or HLS, and is read back by
        // __StreamProtocol_stringToEnum.
        statement.bindText(25, __StreamProtocol_enumToString(entity.protocol))
        val _tmp_1: Int = if (entity.extractAudio) 1 else 0
        statement.bindLong(26, _tmp_1.toLong())
        // The clip bounds are plain longs stored as given; nothing in this class checks that
        // clipStartMs comes before clipEndMs.
        statement.bindLong(27, entity.clipStartMs)
        statement.bindLong(28, entity.clipEndMs)
        // slideImages is an opaque nullable string to this class. It is stored and returned
        // exactly as given, with no parsing.
        val _tmpSlideImages: String? = entity.slideImages
        if (_tmpSlideImages == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpSlideImages)
        }
        // startAfter and wifiOnly fill the last two placeholders, 30 and 31; wifiOnly uses the
        // same 1/0 encoding as the other booleans.
        statement.bindLong(30, entity.startAfter)
        val _tmp_2: Int = if (entity.wifiOnly) 1 else 0
        statement.bindLong(31, _tmp_2.toLong())
      }
    }
    this.__updateAdapterOfDownloadEntity = object : EntityDeleteOrUpdateAdapter<DownloadEntity>() {
      // Sets all 31 columns, id included, and picks the row through a 32nd placeholder in the
      // WHERE clause. Because bind writes entity.id to both index 1 and index 32, id is set to its
      // current value, so update never moves a row to another key. If no row has that id, the
      // statement changes nothing and raises no error. OR ABORT only matters if a constraint
      // fails.
      protected override fun createQuery(): String = "UPDATE OR ABORT `downloads` SET `id` = ?,`title` = ?,`pageUrl` = ?,`sourceHost` = ?,`thumbnail` = ?,`url` = ?,`audioUrl` = ?,`filePath` = ?,`mimeType` = ?,`type` = ?,`quality` = ?,`totalBytes` = ?,`downloadedBytes` = ?,`audioTotalBytes` = ?,`audioDownloadedBytes` = ?,`status` = ?,`error` = ?,`durationSec` = ?,`createdAt` = ?,`completedAt` = ?,`inVault` = ?,`deletedAt` = ?,`lastPlayedPositionMs` = ?,`headers` = ?,`protocol` = ?,`extractAudio` = ?,`clipStartMs` = ?,`clipEndMs` = ?,`slideImages` = ?,`startAfter` = ?,`wifiOnly` = ? WHERE `id` = ?"

      // Binds the same 31 values in the same order as the insert adapter, then adds the WHERE id.
      // A new column must be added to both bind bodies and both SQL strings at the same position,
      // or values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        val _tmpPageUrl: String? = entity.pageUrl
        if (_tmpPageUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPageUrl)
        }
        val _tmpSourceHost: String? = entity.sourceHost
        if (_tmpSourceHost == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSourceHost)
        }
        val _tmpThumbnail: String? = entity.thumbnail
        if (_tmpThumbnail == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpThumbnail)
        }
        statement.bindText(6, entity.url)
        val _tmpAudioUrl: String? = entity.audioUrl
        if (_tmpAudioUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAudioUrl)
        }
        statement.bindText(8, entity.filePath)
        statement.bindText(9, entity.mimeType)
        statement.bindText(10, __ContentType_enumToString(entity.type))
        val _tmpQuality: String? = entity.quality
        if (_tmpQuality == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpQuality)
        }
        statement.bindLong(12, entity.totalBytes)
        statement.bindLong(13, entity.downloadedBytes)
        statement.bindLong(14, entity.audioTotalBytes)
        statement.bindLong(15, entity.audioDownloadedBytes)
        statement.bindText(16, __DownloadStatus_enumToString(entity.status))
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpError)
        }
        statement.bindLong(18, entity.durationSec)
        statement.bindLong(19, entity.createdAt)
        statement.bindLong(20, entity.completedAt)
        val _tmp: Int = if (entity.inVault) 1 else 0
        statement.bindLong(21, _tmp.toLong())
        statement.bindLong(22, entity.deletedAt)
        statement.bindLong(23, entity.lastPlayedPositionMs)
        val _tmpHeaders: String? = entity.headers
        if (_tmpHeaders == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpHeaders)
        }
        statement.bindText(25, __StreamProtocol_enumToString(entity.protocol))
        val _tmp_1: Int = if (entity.extractAudio) 1 else 0
        statement.bindLong(26, _tmp_1.toLong())
        statement.bindLong(27, entity.clipStartMs)
        statement.bindLong(28, entity.clipEndMs)
        val _tmpSlideImages: String? = entity.slideImages
        if (_tmpSlideImages == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpSlideImages)
        }
        statement.bindLong(30, entity.startAfter)
        val _tmp_2: Int = if (entity.wifiOnly) 1 else 0
        statement.bindLong(31, _tmp_2.toLong())
        // This 32nd value is the WHERE id, so the entity's own id chooses the row to overwrite. An
        // entity never inserted, such as one still holding id 0, matches no row and nothing is
        // written.
        statement.bindLong(32, entity.id)
      }
    }
  }

  /**
   * Runs the insert adapter on a writable connection inside a transaction; the flags are read-only
   * false and in-transaction true. It returns the id the database reports for the new row, which
   * is the freshly assigned key when the entity's id was 0. A constraint clash caused by OR ABORT
   * comes back to the caller as an exception.
   */
  public override suspend fun insert(entity: DownloadEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDownloadEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Uses the same writable, transactional call as insert. The row count from handle is dropped, so
   * a caller cannot tell from this call whether any row matched the entity's id.
   */
  public override suspend fun update(entity: DownloadEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDownloadEntity.handle(_connection, entity)
  }

  /**
   * Emits every row whose deletedAt is 0, newest createdAt first, as a fresh list. It emits again
   * whenever Room reports a write to the downloads table. An empty table gives an empty list,
   * never null.
   */
  public override fun observeAll(): Flow<List<DownloadEntity>> {
    // Rows are kept only when deletedAt = 0, so any row with a non-zero deletedAt is left out of
    // this list.
    val _sql: String = "SELECT * FROM downloads WHERE deletedAt = 0 ORDER BY createdAt DESC"
    // The second argument, false, means the query is not wrapped in a transaction. The table array
    // names what Room watches to decide when to re-run the block, and because watching is per
    // table, any write to downloads triggers a new emission.
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are located by name instead of by fixed position because SELECT * returns them
        // in table order. If a column is missing, getColumnIndexOrThrow throws here, before any
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageUrl: Int = getColumnIndexOrThrow(_stmt, "pageUrl")
        val _columnIndexOfSourceHost: Int = getColumnIndexOrThrow(_stmt, "sourceHost")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfAudioTotalBytes: Int = getColumnIndexOrThrow(_stmt, "audioTotalBytes")
        val _columnIndexOfAudioDownloadedBytes: Int = getColumnIndexOrThrow(_stmt,
            "audioDownloadedBytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfInVault: Int = getColumnIndexOrThrow(_stmt, "inVault")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfLastPlayedPositionMs: Int = getColumnIndexOrThrow(_stmt,
            "lastPlayedPositionMs")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfExtractAudio: Int = getColumnIndexOrThrow(_stmt, "extractAudio")
        val _columnIndexOfClipStartMs: Int = getColumnIndexOrThrow(_stmt, "clipStartMs")
        val _columnIndexOfClipEndMs: Int = getColumnIndexOrThrow(_stmt, "clipEndMs")
        val _columnIndexOfSlideImages: Int = getColumnIndexOrThrow(_stmt, "slideImages")
        val _columnIndexOfStartAfter: Int = getColumnIndexOrThrow(_stmt, "startAfter")
        val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
        // Rows are appended in the order the ORDER BY delivers them, so the emitted list keeps the
        // query's sort.
        val _result: MutableList<DownloadEntity> = mutableListOf()
        // step returns true while a row is available and false once the result is exhausted; with
        // no matching rows the loop body never runs.
        while (_stmt.step()) {
          val _item: DownloadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // Nullable text is fetched only after isNull reports a value, so a NULL column becomes
          // Kotlin null rather than being read with getText.
          val _tmpPageUrl: String?
          if (_stmt.isNull(_columnIndexOfPageUrl)) {
            _tmpPageUrl = null
          } else {
            _tmpPageUrl = _stmt.getText(_columnIndexOfPageUrl)
          }
          val _tmpSourceHost: String?
          if (_stmt.isNull(_columnIndexOfSourceHost)) {
            _tmpSourceHost = null
          } else {
            _tmpSourceHost = _stmt.getText(_columnIndexOfSourceHost)
          }
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpType: ContentType
          // The stored text goes through the matching stringToEnum function. Text outside its
          // known names throws IllegalArgumentException, which escapes from the collecting Flow
          // and ends the emission.
          _tmpType = __ContentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpQuality: String?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          }
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpAudioTotalBytes: Long
          _tmpAudioTotalBytes = _stmt.getLong(_columnIndexOfAudioTotalBytes)
          val _tmpAudioDownloadedBytes: Long
          _tmpAudioDownloadedBytes = _stmt.getLong(_columnIndexOfAudioDownloadedBytes)
          val _tmpStatus: DownloadStatus
          _tmpStatus = __DownloadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpInVault: Boolean
          val _tmp: Int
          // The boolean column comes back as a long; toInt followed by != 0 turns 1 into true and
          // 0 into false.
          _tmp = _stmt.getLong(_columnIndexOfInVault).toInt()
          _tmpInVault = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpLastPlayedPositionMs: Long
          _tmpLastPlayedPositionMs = _stmt.getLong(_columnIndexOfLastPlayedPositionMs)
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpProtocol: StreamProtocol
          // The protocol is restored the same way as type and status; unknown text throws instead
          // of falling back to a default.
          _tmpProtocol = __StreamProtocol_stringToEnum(_stmt.getText(_columnIndexOfProtocol))
          val _tmpExtractAudio: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfExtractAudio).toInt()
          _tmpExtractAudio = _tmp_1 != 0
          val _tmpClipStartMs: Long
          _tmpClipStartMs = _stmt.getLong(_columnIndexOfClipStartMs)
          val _tmpClipEndMs: Long
          _tmpClipEndMs = _stmt.getLong(_columnIndexOfClipEndMs)
          val _tmpSlideImages: String?
          if (_stmt.isNull(_columnIndexOfSlideImages)) {
            _tmpSlideImages = null
          } else {
            _tmpSlideImages = _stmt.getText(_columnIndexOfSlideImages)
          }
          val _tmpStartAfter: Long
          _tmpStartAfter = _stmt.getLong(_columnIndexOfStartAfter)
          val _tmpWifiOnly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfWifiOnly).toInt()
          _tmpWifiOnly = _tmp_2 != 0
          // Values are passed to the DownloadEntity constructor by position, so their order must
          // match the constructor's parameter order. Swapping two neighbours of the same type,
          // such as clipStartMs and clipEndMs, would still compile but would fill the wrong
          // fields.
          _item =
              DownloadEntity(_tmpId,_tmpTitle,_tmpPageUrl,_tmpSourceHost,_tmpThumbnail,_tmpUrl,_tmpAudioUrl,_tmpFilePath,_tmpMimeType,_tmpType,_tmpQuality,_tmpTotalBytes,_tmpDownloadedBytes,_tmpAudioTotalBytes,_tmpAudioDownloadedBytes,_tmpStatus,_tmpError,_tmpDurationSec,_tmpCreatedAt,_tmpCompletedAt,_tmpInVault,_tmpDeletedAt,_tmpLastPlayedPositionMs,_tmpHeaders,_tmpProtocol,_tmpExtractAudio,_tmpClipStartMs,_tmpClipEndMs,_tmpSlideImages,_tmpStartAfter,_tmpWifiOnly)
          _result.add(_item)
        }
        // The list is the block's last expression, so it becomes the value the Flow emits for this
        // run.
        _result
      } finally {
        // Closing in finally releases the statement even if a column lookup or an enum conversion
        // threw partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the trashed rows, those with deletedAt above 0, with the most recently trashed first.
   * For example, rows with deletedAt 500, 900 and 0 emit as the 900 row and then the 500 row, and
   * the row with 0 is left out.
   */
  public override fun observeTrash(): Flow<List<DownloadEntity>> {
    val _sql: String = "SELECT * FROM downloads WHERE deletedAt > 0 ORDER BY deletedAt DESC"
    // It watches the same table as observeAll, so one write re-runs both queries. The table name
    // alone cannot tell whether the write touched trash or live rows.
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The column mapping repeats observeAll exactly; only the WHERE and ORDER BY differ. A
        // schema change therefore has to be repeated in every mapping block in this class.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageUrl: Int = getColumnIndexOrThrow(_stmt, "pageUrl")
        val _columnIndexOfSourceHost: Int = getColumnIndexOrThrow(_stmt, "sourceHost")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfAudioTotalBytes: Int = getColumnIndexOrThrow(_stmt, "audioTotalBytes")
        val _columnIndexOfAudioDownloadedBytes: Int = getColumnIndexOrThrow(_stmt,
            "audioDownloadedBytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfInVault: Int = getColumnIndexOrThrow(_stmt, "inVault")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfLastPlayedPositionMs: Int = getColumnIndexOrThrow(_stmt,
            "lastPlayedPositionMs")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfExtractAudio: Int = getColumnIndexOrThrow(_stmt, "extractAudio")
        val _columnIndexOfClipStartMs: Int = getColumnIndexOrThrow(_stmt, "clipStartMs")
        val _columnIndexOfClipEndMs: Int = getColumnIndexOrThrow(_stmt, "clipEndMs")
        val _columnIndexOfSlideImages: Int = getColumnIndexOrThrow(_stmt, "slideImages")
        val _columnIndexOfStartAfter: Int = getColumnIndexOrThrow(_stmt, "startAfter")
        val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
        val _result: MutableList<DownloadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPageUrl: String?
          if (_stmt.isNull(_columnIndexOfPageUrl)) {
            _tmpPageUrl = null
          } else {
            _tmpPageUrl = _stmt.getText(_columnIndexOfPageUrl)
          }
          val _tmpSourceHost: String?
          if (_stmt.isNull(_columnIndexOfSourceHost)) {
            _tmpSourceHost = null
          } else {
            _tmpSourceHost = _stmt.getText(_columnIndexOfSourceHost)
          }
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpType: ContentType
          _tmpType = __ContentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpQuality: String?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          }
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpAudioTotalBytes: Long
          _tmpAudioTotalBytes = _stmt.getLong(_columnIndexOfAudioTotalBytes)
          val _tmpAudioDownloadedBytes: Long
          _tmpAudioDownloadedBytes = _stmt.getLong(_columnIndexOfAudioDownloadedBytes)
          val _tmpStatus: DownloadStatus
          _tmpStatus = __DownloadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpInVault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInVault).toInt()
          _tmpInVault = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpLastPlayedPositionMs: Long
          _tmpLastPlayedPositionMs = _stmt.getLong(_columnIndexOfLastPlayedPositionMs)
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpProtocol: StreamProtocol
          _tmpProtocol = __StreamProtocol_stringToEnum(_stmt.getText(_columnIndexOfProtocol))
          val _tmpExtractAudio: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfExtractAudio).toInt()
          _tmpExtractAudio = _tmp_1 != 0
          val _tmpClipStartMs: Long
          _tmpClipStartMs = _stmt.getLong(_columnIndexOfClipStartMs)
          val _tmpClipEndMs: Long
          _tmpClipEndMs = _stmt.getLong(_columnIndexOfClipEndMs)
          val _tmpSlideImages: String?
          if (_stmt.isNull(_columnIndexOfSlideImages)) {
            _tmpSlideImages = null
          } else {
            _tmpSlideImages = _stmt.getText(_columnIndexOfSlideImages)
          }
          val _tmpStartAfter: Long
          _tmpStartAfter = _stmt.getLong(_columnIndexOfStartAfter)
          val _tmpWifiOnly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfWifiOnly).toInt()
          _tmpWifiOnly = _tmp_2 != 0
          _item =
              DownloadEntity(_tmpId,_tmpTitle,_tmpPageUrl,_tmpSourceHost,_tmpThumbnail,_tmpUrl,_tmpAudioUrl,_tmpFilePath,_tmpMimeType,_tmpType,_tmpQuality,_tmpTotalBytes,_tmpDownloadedBytes,_tmpAudioTotalBytes,_tmpAudioDownloadedBytes,_tmpStatus,_tmpError,_tmpDurationSec,_tmpCreatedAt,_tmpCompletedAt,_tmpInVault,_tmpDeletedAt,_tmpLastPlayedPositionMs,_tmpHeaders,_tmpProtocol,_tmpExtractAudio,_tmpClipStartMs,_tmpClipEndMs,_tmpSlideImages,_tmpStartAfter,_tmpWifiOnly)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by id regardless of deletedAt, so a trashed row is still returned. The result
   * is null when no row has that id.
   */
  public override suspend fun get(id: Long): DownloadEntity? {
    val _sql: String = "SELECT * FROM downloads WHERE id = ?"
    // Runs on a read-only connection with no transaction (flags true and false), because a single
    // SELECT needs neither write access nor atomicity across statements.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id fills the only placeholder. Binding does not run anything; the query executes at
        // the first step call below.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageUrl: Int = getColumnIndexOrThrow(_stmt, "pageUrl")
        val _columnIndexOfSourceHost: Int = getColumnIndexOrThrow(_stmt, "sourceHost")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfAudioTotalBytes: Int = getColumnIndexOrThrow(_stmt, "audioTotalBytes")
        val _columnIndexOfAudioDownloadedBytes: Int = getColumnIndexOrThrow(_stmt,
            "audioDownloadedBytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfInVault: Int = getColumnIndexOrThrow(_stmt, "inVault")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfLastPlayedPositionMs: Int = getColumnIndexOrThrow(_stmt,
            "lastPlayedPositionMs")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfExtractAudio: Int = getColumnIndexOrThrow(_stmt, "extractAudio")
        val _columnIndexOfClipStartMs: Int = getColumnIndexOrThrow(_stmt, "clipStartMs")
        val _columnIndexOfClipEndMs: Int = getColumnIndexOrThrow(_stmt, "clipEndMs")
        val _columnIndexOfSlideImages: Int = getColumnIndexOrThrow(_stmt, "slideImages")
        val _columnIndexOfStartAfter: Int = getColumnIndexOrThrow(_stmt, "startAfter")
        val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
        // Only the first stepped row is mapped and any further rows are ignored. If step finds no
        // row, the result stays null.
        val _result: DownloadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPageUrl: String?
          if (_stmt.isNull(_columnIndexOfPageUrl)) {
            _tmpPageUrl = null
          } else {
            _tmpPageUrl = _stmt.getText(_columnIndexOfPageUrl)
          }
          val _tmpSourceHost: String?
          if (_stmt.isNull(_columnIndexOfSourceHost)) {
            _tmpSourceHost = null
          } else {
            _tmpSourceHost = _stmt.getText(_columnIndexOfSourceHost)
          }
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpType: ContentType
          _tmpType = __ContentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpQuality: String?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          }
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpAudioTotalBytes: Long
          _tmpAudioTotalBytes = _stmt.getLong(_columnIndexOfAudioTotalBytes)
          val _tmpAudioDownloadedBytes: Long
          _tmpAudioDownloadedBytes = _stmt.getLong(_columnIndexOfAudioDownloadedBytes)
          val _tmpStatus: DownloadStatus
          _tmpStatus = __DownloadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpInVault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInVault).toInt()
          _tmpInVault = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpLastPlayedPositionMs: Long
          _tmpLastPlayedPositionMs = _stmt.getLong(_columnIndexOfLastPlayedPositionMs)
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpProtocol: StreamProtocol
          _tmpProtocol = __StreamProtocol_stringToEnum(_stmt.getText(_columnIndexOfProtocol))
          val _tmpExtractAudio: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfExtractAudio).toInt()
          _tmpExtractAudio = _tmp_1 != 0
          val _tmpClipStartMs: Long
          _tmpClipStartMs = _stmt.getLong(_columnIndexOfClipStartMs)
          val _tmpClipEndMs: Long
          _tmpClipEndMs = _stmt.getLong(_columnIndexOfClipEndMs)
          val _tmpSlideImages: String?
          if (_stmt.isNull(_columnIndexOfSlideImages)) {
            _tmpSlideImages = null
          } else {
            _tmpSlideImages = _stmt.getText(_columnIndexOfSlideImages)
          }
          val _tmpStartAfter: Long
          _tmpStartAfter = _stmt.getLong(_columnIndexOfStartAfter)
          val _tmpWifiOnly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfWifiOnly).toInt()
          _tmpWifiOnly = _tmp_2 != 0
          _result =
              DownloadEntity(_tmpId,_tmpTitle,_tmpPageUrl,_tmpSourceHost,_tmpThumbnail,_tmpUrl,_tmpAudioUrl,_tmpFilePath,_tmpMimeType,_tmpType,_tmpQuality,_tmpTotalBytes,_tmpDownloadedBytes,_tmpAudioTotalBytes,_tmpAudioDownloadedBytes,_tmpStatus,_tmpError,_tmpDurationSec,_tmpCreatedAt,_tmpCompletedAt,_tmpInVault,_tmpDeletedAt,_tmpLastPlayedPositionMs,_tmpHeaders,_tmpProtocol,_tmpExtractAudio,_tmpClipStartMs,_tmpClipEndMs,_tmpSlideImages,_tmpStartAfter,_tmpWifiOnly)
        } else {
          _result = null
        }
        // Returned as the value of performSuspending, so the suspend call resumes with the entity
        // or with null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The Flow form of get: it emits the row with this id, or null, and emits again after any write
   * to downloads. Room watches the whole table, so writes to other rows also cause a new emission,
   * possibly with an unchanged value.
   */
  public override fun observe(id: Long): Flow<DownloadEntity?> {
    val _sql: String = "SELECT * FROM downloads WHERE id = ?"
    // Unlike get, this block runs again on each invalidation, so the id is bound again on every
    // run. The statement is prepared anew each time.
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the id captured from the observe argument; it stays the same for the life of the
        // Flow.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageUrl: Int = getColumnIndexOrThrow(_stmt, "pageUrl")
        val _columnIndexOfSourceHost: Int = getColumnIndexOrThrow(_stmt, "sourceHost")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfAudioTotalBytes: Int = getColumnIndexOrThrow(_stmt, "audioTotalBytes")
        val _columnIndexOfAudioDownloadedBytes: Int = getColumnIndexOrThrow(_stmt,
            "audioDownloadedBytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfInVault: Int = getColumnIndexOrThrow(_stmt, "inVault")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfLastPlayedPositionMs: Int = getColumnIndexOrThrow(_stmt,
            "lastPlayedPositionMs")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfExtractAudio: Int = getColumnIndexOrThrow(_stmt, "extractAudio")
        val _columnIndexOfClipStartMs: Int = getColumnIndexOrThrow(_stmt, "clipStartMs")
        val _columnIndexOfClipEndMs: Int = getColumnIndexOrThrow(_stmt, "clipEndMs")
        val _columnIndexOfSlideImages: Int = getColumnIndexOrThrow(_stmt, "slideImages")
        val _columnIndexOfStartAfter: Int = getColumnIndexOrThrow(_stmt, "startAfter")
        val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
        // A missing row is emitted as null, not skipped. Collectors therefore see a row disappear,
        // for example after delete, as a null emission.
        val _result: DownloadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPageUrl: String?
          if (_stmt.isNull(_columnIndexOfPageUrl)) {
            _tmpPageUrl = null
          } else {
            _tmpPageUrl = _stmt.getText(_columnIndexOfPageUrl)
          }
          val _tmpSourceHost: String?
          if (_stmt.isNull(_columnIndexOfSourceHost)) {
            _tmpSourceHost = null
          } else {
            _tmpSourceHost = _stmt.getText(_columnIndexOfSourceHost)
          }
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpType: ContentType
          _tmpType = __ContentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpQuality: String?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          }
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpAudioTotalBytes: Long
          _tmpAudioTotalBytes = _stmt.getLong(_columnIndexOfAudioTotalBytes)
          val _tmpAudioDownloadedBytes: Long
          _tmpAudioDownloadedBytes = _stmt.getLong(_columnIndexOfAudioDownloadedBytes)
          val _tmpStatus: DownloadStatus
          _tmpStatus = __DownloadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpInVault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInVault).toInt()
          _tmpInVault = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpLastPlayedPositionMs: Long
          _tmpLastPlayedPositionMs = _stmt.getLong(_columnIndexOfLastPlayedPositionMs)
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpProtocol: StreamProtocol
          _tmpProtocol = __StreamProtocol_stringToEnum(_stmt.getText(_columnIndexOfProtocol))
          val _tmpExtractAudio: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfExtractAudio).toInt()
          _tmpExtractAudio = _tmp_1 != 0
          val _tmpClipStartMs: Long
          _tmpClipStartMs = _stmt.getLong(_columnIndexOfClipStartMs)
          val _tmpClipEndMs: Long
          _tmpClipEndMs = _stmt.getLong(_columnIndexOfClipEndMs)
          val _tmpSlideImages: String?
          if (_stmt.isNull(_columnIndexOfSlideImages)) {
            _tmpSlideImages = null
          } else {
            _tmpSlideImages = _stmt.getText(_columnIndexOfSlideImages)
          }
          val _tmpStartAfter: Long
          _tmpStartAfter = _stmt.getLong(_columnIndexOfStartAfter)
          val _tmpWifiOnly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfWifiOnly).toInt()
          _tmpWifiOnly = _tmp_2 != 0
          _result =
              DownloadEntity(_tmpId,_tmpTitle,_tmpPageUrl,_tmpSourceHost,_tmpThumbnail,_tmpUrl,_tmpAudioUrl,_tmpFilePath,_tmpMimeType,_tmpType,_tmpQuality,_tmpTotalBytes,_tmpDownloadedBytes,_tmpAudioTotalBytes,_tmpAudioDownloadedBytes,_tmpStatus,_tmpError,_tmpDurationSec,_tmpCreatedAt,_tmpCompletedAt,_tmpInVault,_tmpDeletedAt,_tmpLastPlayedPositionMs,_tmpHeaders,_tmpProtocol,_tmpExtractAudio,_tmpClipStartMs,_tmpClipEndMs,_tmpSlideImages,_tmpStartAfter,_tmpWifiOnly)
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
   * Returns rows whose status is one of the given values and whose deletedAt is 0, oldest
   * createdAt first. This suits processing in arrival order.
   */
  public override suspend fun byStatus(statuses: List<DownloadStatus>): List<DownloadEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL is built in pieces because the IN list needs one placeholder per status, and that
    // count is known only from the argument.
    _stringBuilder.append("SELECT * FROM downloads WHERE status IN (")
    val _inputSize: Int = statuses.size
    // appendPlaceholders writes one comma-separated question mark per element. For example, the
    // list QUEUED, PAUSED produces "status IN (?,?) AND deletedAt = 0 ORDER BY createdAt ASC".
    appendPlaceholders(_stringBuilder, _inputSize)
    // Trashed rows are excluded even when their status matches, so a trashed QUEUED row is never
    // returned here.
    _stringBuilder.append(") AND deletedAt = 0 ORDER BY createdAt ASC")
    val _sql: String = _stringBuilder.toString()
    // Read-only and outside a transaction, like get. The SQL string was finished before this
    // block, so the placeholder count is fixed by the time binding starts.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Statuses are bound as name text from index 1 in list order, so index k holds the k-th
        // element. A status listed twice just repeats a value inside IN and does not duplicate
        // result rows.
        for (_item in statuses) {
          _stmt.bindText(_argIndex, __DownloadStatus_enumToString(_item))
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageUrl: Int = getColumnIndexOrThrow(_stmt, "pageUrl")
        val _columnIndexOfSourceHost: Int = getColumnIndexOrThrow(_stmt, "sourceHost")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfAudioTotalBytes: Int = getColumnIndexOrThrow(_stmt, "audioTotalBytes")
        val _columnIndexOfAudioDownloadedBytes: Int = getColumnIndexOrThrow(_stmt,
            "audioDownloadedBytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfInVault: Int = getColumnIndexOrThrow(_stmt, "inVault")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfLastPlayedPositionMs: Int = getColumnIndexOrThrow(_stmt,
            "lastPlayedPositionMs")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfExtractAudio: Int = getColumnIndexOrThrow(_stmt, "extractAudio")
        val _columnIndexOfClipStartMs: Int = getColumnIndexOrThrow(_stmt, "clipStartMs")
        val _columnIndexOfClipEndMs: Int = getColumnIndexOrThrow(_stmt, "clipEndMs")
        val _columnIndexOfSlideImages: Int = getColumnIndexOrThrow(_stmt, "slideImages")
        val _columnIndexOfStartAfter: Int = getColumnIndexOrThrow(_stmt, "startAfter")
        val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
        val _result: MutableList<DownloadEntity> = mutableListOf()
        while (_stmt.step()) {
          // Named with a suffix because _item is already the loop variable over statuses in this
          // block.
          val _item_1: DownloadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPageUrl: String?
          if (_stmt.isNull(_columnIndexOfPageUrl)) {
            _tmpPageUrl = null
          } else {
            _tmpPageUrl = _stmt.getText(_columnIndexOfPageUrl)
          }
          val _tmpSourceHost: String?
          if (_stmt.isNull(_columnIndexOfSourceHost)) {
            _tmpSourceHost = null
          } else {
            _tmpSourceHost = _stmt.getText(_columnIndexOfSourceHost)
          }
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpType: ContentType
          _tmpType = __ContentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpQuality: String?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          }
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpAudioTotalBytes: Long
          _tmpAudioTotalBytes = _stmt.getLong(_columnIndexOfAudioTotalBytes)
          val _tmpAudioDownloadedBytes: Long
          _tmpAudioDownloadedBytes = _stmt.getLong(_columnIndexOfAudioDownloadedBytes)
          val _tmpStatus: DownloadStatus
          _tmpStatus = __DownloadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpInVault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInVault).toInt()
          _tmpInVault = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpLastPlayedPositionMs: Long
          _tmpLastPlayedPositionMs = _stmt.getLong(_columnIndexOfLastPlayedPositionMs)
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpProtocol: StreamProtocol
          _tmpProtocol = __StreamProtocol_stringToEnum(_stmt.getText(_columnIndexOfProtocol))
          val _tmpExtractAudio: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfExtractAudio).toInt()
          _tmpExtractAudio = _tmp_1 != 0
          val _tmpClipStartMs: Long
          _tmpClipStartMs = _stmt.getLong(_columnIndexOfClipStartMs)
          val _tmpClipEndMs: Long
          _tmpClipEndMs = _stmt.getLong(_columnIndexOfClipEndMs)
          val _tmpSlideImages: String?
          if (_stmt.isNull(_columnIndexOfSlideImages)) {
            _tmpSlideImages = null
          } else {
            _tmpSlideImages = _stmt.getText(_columnIndexOfSlideImages)
          }
          val _tmpStartAfter: Long
          _tmpStartAfter = _stmt.getLong(_columnIndexOfStartAfter)
          val _tmpWifiOnly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfWifiOnly).toInt()
          _tmpWifiOnly = _tmp_2 != 0
          _item_1 =
              DownloadEntity(_tmpId,_tmpTitle,_tmpPageUrl,_tmpSourceHost,_tmpThumbnail,_tmpUrl,_tmpAudioUrl,_tmpFilePath,_tmpMimeType,_tmpType,_tmpQuality,_tmpTotalBytes,_tmpDownloadedBytes,_tmpAudioTotalBytes,_tmpAudioDownloadedBytes,_tmpStatus,_tmpError,_tmpDurationSec,_tmpCreatedAt,_tmpCompletedAt,_tmpInVault,_tmpDeletedAt,_tmpLastPlayedPositionMs,_tmpHeaders,_tmpProtocol,_tmpExtractAudio,_tmpClipStartMs,_tmpClipEndMs,_tmpSlideImages,_tmpStartAfter,_tmpWifiOnly)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns trashed rows whose deletedAt is strictly below the given value. For example, with
   * before set to 1000, a row at 999 is included, a row at exactly 1000 is not, and a row at 0
   * (not trashed) is never included.
   */
  public override suspend fun trashOlderThan(before: Long): List<DownloadEntity> {
    // There is no ORDER BY, so the result order is whatever SQLite produces; callers should not
    // rely on it.
    val _sql: String = "SELECT * FROM downloads WHERE deletedAt > 0 AND deletedAt < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The cutoff is the only parameter. It is compared against deletedAt values in the same
        // units they were stored in.
        _stmt.bindLong(_argIndex, before)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageUrl: Int = getColumnIndexOrThrow(_stmt, "pageUrl")
        val _columnIndexOfSourceHost: Int = getColumnIndexOrThrow(_stmt, "sourceHost")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfAudioTotalBytes: Int = getColumnIndexOrThrow(_stmt, "audioTotalBytes")
        val _columnIndexOfAudioDownloadedBytes: Int = getColumnIndexOrThrow(_stmt,
            "audioDownloadedBytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfInVault: Int = getColumnIndexOrThrow(_stmt, "inVault")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfLastPlayedPositionMs: Int = getColumnIndexOrThrow(_stmt,
            "lastPlayedPositionMs")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfExtractAudio: Int = getColumnIndexOrThrow(_stmt, "extractAudio")
        val _columnIndexOfClipStartMs: Int = getColumnIndexOrThrow(_stmt, "clipStartMs")
        val _columnIndexOfClipEndMs: Int = getColumnIndexOrThrow(_stmt, "clipEndMs")
        val _columnIndexOfSlideImages: Int = getColumnIndexOrThrow(_stmt, "slideImages")
        val _columnIndexOfStartAfter: Int = getColumnIndexOrThrow(_stmt, "startAfter")
        val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
        val _result: MutableList<DownloadEntity> = mutableListOf()
        // Each row found becomes one list element. An empty result gives an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: DownloadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPageUrl: String?
          if (_stmt.isNull(_columnIndexOfPageUrl)) {
            _tmpPageUrl = null
          } else {
            _tmpPageUrl = _stmt.getText(_columnIndexOfPageUrl)
          }
          val _tmpSourceHost: String?
          if (_stmt.isNull(_columnIndexOfSourceHost)) {
            _tmpSourceHost = null
          } else {
            _tmpSourceHost = _stmt.getText(_columnIndexOfSourceHost)
          }
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpType: ContentType
          _tmpType = __ContentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpQuality: String?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          }
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpAudioTotalBytes: Long
          _tmpAudioTotalBytes = _stmt.getLong(_columnIndexOfAudioTotalBytes)
          val _tmpAudioDownloadedBytes: Long
          _tmpAudioDownloadedBytes = _stmt.getLong(_columnIndexOfAudioDownloadedBytes)
          val _tmpStatus: DownloadStatus
          _tmpStatus = __DownloadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpInVault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInVault).toInt()
          _tmpInVault = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpLastPlayedPositionMs: Long
          _tmpLastPlayedPositionMs = _stmt.getLong(_columnIndexOfLastPlayedPositionMs)
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpProtocol: StreamProtocol
          _tmpProtocol = __StreamProtocol_stringToEnum(_stmt.getText(_columnIndexOfProtocol))
          val _tmpExtractAudio: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfExtractAudio).toInt()
          _tmpExtractAudio = _tmp_1 != 0
          val _tmpClipStartMs: Long
          _tmpClipStartMs = _stmt.getLong(_columnIndexOfClipStartMs)
          val _tmpClipEndMs: Long
          _tmpClipEndMs = _stmt.getLong(_columnIndexOfClipEndMs)
          val _tmpSlideImages: String?
          if (_stmt.isNull(_columnIndexOfSlideImages)) {
            _tmpSlideImages = null
          } else {
            _tmpSlideImages = _stmt.getText(_columnIndexOfSlideImages)
          }
          val _tmpStartAfter: Long
          _tmpStartAfter = _stmt.getLong(_columnIndexOfStartAfter)
          val _tmpWifiOnly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfWifiOnly).toInt()
          _tmpWifiOnly = _tmp_2 != 0
          _item =
              DownloadEntity(_tmpId,_tmpTitle,_tmpPageUrl,_tmpSourceHost,_tmpThumbnail,_tmpUrl,_tmpAudioUrl,_tmpFilePath,_tmpMimeType,_tmpType,_tmpQuality,_tmpTotalBytes,_tmpDownloadedBytes,_tmpAudioTotalBytes,_tmpAudioDownloadedBytes,_tmpStatus,_tmpError,_tmpDurationSec,_tmpCreatedAt,_tmpCompletedAt,_tmpInVault,_tmpDeletedAt,_tmpLastPlayedPositionMs,_tmpHeaders,_tmpProtocol,_tmpExtractAudio,_tmpClipStartMs,_tmpClipEndMs,_tmpSlideImages,_tmpStartAfter,_tmpWifiOnly)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds one non-trashed row that has this pageUrl and this quality. LIMIT 1 with no ORDER BY
   * returns whichever match SQLite reaches first, so when several rows qualify, the one returned
   * is not specified.
   */
  public override suspend fun findExisting(pageUrl: String, quality: String?): DownloadEntity? {
    // pageUrl uses a plain = comparison and quality uses the null-aware IS, so NULL matches NULL.
    // They are joined by AND with deletedAt = 0, so trashed rows never match here.
    val _sql: String =
        "SELECT * FROM downloads WHERE pageUrl = ? AND quality IS ? AND deletedAt = 0 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // pageUrl is non-null in this signature and is bound as text to the first placeholder.
        _stmt.bindText(_argIndex, pageUrl)
        _argIndex = 2
        // A null quality is bound as SQL NULL into the quality IS ? comparison; a non-null quality
        // is bound as text.
        if (quality == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, quality)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageUrl: Int = getColumnIndexOrThrow(_stmt, "pageUrl")
        val _columnIndexOfSourceHost: Int = getColumnIndexOrThrow(_stmt, "sourceHost")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfAudioTotalBytes: Int = getColumnIndexOrThrow(_stmt, "audioTotalBytes")
        val _columnIndexOfAudioDownloadedBytes: Int = getColumnIndexOrThrow(_stmt,
            "audioDownloadedBytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfInVault: Int = getColumnIndexOrThrow(_stmt, "inVault")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfLastPlayedPositionMs: Int = getColumnIndexOrThrow(_stmt,
            "lastPlayedPositionMs")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfExtractAudio: Int = getColumnIndexOrThrow(_stmt, "extractAudio")
        val _columnIndexOfClipStartMs: Int = getColumnIndexOrThrow(_stmt, "clipStartMs")
        val _columnIndexOfClipEndMs: Int = getColumnIndexOrThrow(_stmt, "clipEndMs")
        val _columnIndexOfSlideImages: Int = getColumnIndexOrThrow(_stmt, "slideImages")
        val _columnIndexOfStartAfter: Int = getColumnIndexOrThrow(_stmt, "startAfter")
        val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
        // The single-row mapping matches get. Only the first row is read because of LIMIT 1.
        val _result: DownloadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPageUrl: String?
          if (_stmt.isNull(_columnIndexOfPageUrl)) {
            _tmpPageUrl = null
          } else {
            _tmpPageUrl = _stmt.getText(_columnIndexOfPageUrl)
          }
          val _tmpSourceHost: String?
          if (_stmt.isNull(_columnIndexOfSourceHost)) {
            _tmpSourceHost = null
          } else {
            _tmpSourceHost = _stmt.getText(_columnIndexOfSourceHost)
          }
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpType: ContentType
          _tmpType = __ContentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpQuality: String?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          }
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpAudioTotalBytes: Long
          _tmpAudioTotalBytes = _stmt.getLong(_columnIndexOfAudioTotalBytes)
          val _tmpAudioDownloadedBytes: Long
          _tmpAudioDownloadedBytes = _stmt.getLong(_columnIndexOfAudioDownloadedBytes)
          val _tmpStatus: DownloadStatus
          _tmpStatus = __DownloadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpInVault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInVault).toInt()
          _tmpInVault = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpLastPlayedPositionMs: Long
          _tmpLastPlayedPositionMs = _stmt.getLong(_columnIndexOfLastPlayedPositionMs)
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpProtocol: StreamProtocol
          _tmpProtocol = __StreamProtocol_stringToEnum(_stmt.getText(_columnIndexOfProtocol))
          val _tmpExtractAudio: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfExtractAudio).toInt()
          _tmpExtractAudio = _tmp_1 != 0
          val _tmpClipStartMs: Long
          _tmpClipStartMs = _stmt.getLong(_columnIndexOfClipStartMs)
          val _tmpClipEndMs: Long
          _tmpClipEndMs = _stmt.getLong(_columnIndexOfClipEndMs)
          val _tmpSlideImages: String?
          if (_stmt.isNull(_columnIndexOfSlideImages)) {
            _tmpSlideImages = null
          } else {
            _tmpSlideImages = _stmt.getText(_columnIndexOfSlideImages)
          }
          val _tmpStartAfter: Long
          _tmpStartAfter = _stmt.getLong(_columnIndexOfStartAfter)
          val _tmpWifiOnly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfWifiOnly).toInt()
          _tmpWifiOnly = _tmp_2 != 0
          _result =
              DownloadEntity(_tmpId,_tmpTitle,_tmpPageUrl,_tmpSourceHost,_tmpThumbnail,_tmpUrl,_tmpAudioUrl,_tmpFilePath,_tmpMimeType,_tmpType,_tmpQuality,_tmpTotalBytes,_tmpDownloadedBytes,_tmpAudioTotalBytes,_tmpAudioDownloadedBytes,_tmpStatus,_tmpError,_tmpDurationSec,_tmpCreatedAt,_tmpCompletedAt,_tmpInVault,_tmpDeletedAt,_tmpLastPlayedPositionMs,_tmpHeaders,_tmpProtocol,_tmpExtractAudio,_tmpClipStartMs,_tmpClipEndMs,_tmpSlideImages,_tmpStartAfter,_tmpWifiOnly)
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
   * Lists filePath for every row, trashed rows included, in no particular order. A path shared by
   * several rows appears once for each of them.
   */
  public override suspend fun allPaths(): List<String> {
    // Only one column is selected, so the rows are read by position 0 and there is no need for a
    // by-name lookup.
    val _sql: String = "SELECT filePath FROM downloads"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is the sole selected column, filePath, read as text.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the newest non-trashed row that has the same quality and matches at least one of three
   * keys. The keys are: the same pageUrl, the same title from the same sourceHost, or a url
   * beginning with the given file value. An argument that is null switches its key off.
   */
  public override suspend fun findSame(
    page: String?,
    title: String?,
    host: String?,
    quality: String?,
    file: String?,
  ): DownloadEntity? {
    // quality IS ? and sourceHost IS ? are null-aware, so NULL matches NULL. Each alternative is
    // guarded by ? IS NOT NULL, so a null page, title or file disables that branch. The url branch
    // compares the first length(file) characters of url with file, which is a prefix test; for
    // example, file abc matches url abcdef. If page, title and file are all null, no branch can
    // match and the result is null. ORDER BY id DESC picks the highest id.
    val _sql: String =
        "SELECT * FROM downloads WHERE deletedAt = 0 AND quality IS ? AND ((? IS NOT NULL AND pageUrl = ?) OR (? IS NOT NULL AND title = ? AND sourceHost IS ?) OR (? IS NOT NULL AND substr(url, 1, length(?)) = ?)) ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are positional, so each value is bound once for every ? it fills, in SQL
        // order: quality at 1, page at 2 and 3, title at 4 and 5, host at 6, and file at 7, 8 and
        // 9. Reordering the SQL requires matching changes here.
        var _argIndex: Int = 1
        // Binding NULL for a null quality is what lets quality IS ? select rows whose quality is
        // also NULL.
        if (quality == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, quality)
        }
        _argIndex = 2
        // Both page slots get the same value: the first feeds the IS NOT NULL guard and the second
        // the pageUrl comparison.
        if (page == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, page)
        }
        _argIndex = 3
        if (page == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, page)
        }
        _argIndex = 4
        // Both title slots get the same value, one for the guard and one for the title comparison.
        // host follows at 6 and is not guarded, so a null host matches only rows with a NULL
        // sourceHost.
        if (title == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, title)
        }
        _argIndex = 5
        if (title == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, title)
        }
        _argIndex = 6
        if (host == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, host)
        }
        _argIndex = 7
        // file fills three slots: the guard, the length() argument and the compared prefix value.
        if (file == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, file)
        }
        _argIndex = 8
        if (file == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, file)
        }
        _argIndex = 9
        if (file == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, file)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageUrl: Int = getColumnIndexOrThrow(_stmt, "pageUrl")
        val _columnIndexOfSourceHost: Int = getColumnIndexOrThrow(_stmt, "sourceHost")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfAudioTotalBytes: Int = getColumnIndexOrThrow(_stmt, "audioTotalBytes")
        val _columnIndexOfAudioDownloadedBytes: Int = getColumnIndexOrThrow(_stmt,
            "audioDownloadedBytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfInVault: Int = getColumnIndexOrThrow(_stmt, "inVault")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfLastPlayedPositionMs: Int = getColumnIndexOrThrow(_stmt,
            "lastPlayedPositionMs")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfExtractAudio: Int = getColumnIndexOrThrow(_stmt, "extractAudio")
        val _columnIndexOfClipStartMs: Int = getColumnIndexOrThrow(_stmt, "clipStartMs")
        val _columnIndexOfClipEndMs: Int = getColumnIndexOrThrow(_stmt, "clipEndMs")
        val _columnIndexOfSlideImages: Int = getColumnIndexOrThrow(_stmt, "slideImages")
        val _columnIndexOfStartAfter: Int = getColumnIndexOrThrow(_stmt, "startAfter")
        val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
        // The first row in id-descending order is the highest id, so when several rows match, the
        // most recently inserted one by key is returned.
        val _result: DownloadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPageUrl: String?
          if (_stmt.isNull(_columnIndexOfPageUrl)) {
            _tmpPageUrl = null
          } else {
            _tmpPageUrl = _stmt.getText(_columnIndexOfPageUrl)
          }
          val _tmpSourceHost: String?
          if (_stmt.isNull(_columnIndexOfSourceHost)) {
            _tmpSourceHost = null
          } else {
            _tmpSourceHost = _stmt.getText(_columnIndexOfSourceHost)
          }
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpType: ContentType
          _tmpType = __ContentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpQuality: String?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          }
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpAudioTotalBytes: Long
          _tmpAudioTotalBytes = _stmt.getLong(_columnIndexOfAudioTotalBytes)
          val _tmpAudioDownloadedBytes: Long
          _tmpAudioDownloadedBytes = _stmt.getLong(_columnIndexOfAudioDownloadedBytes)
          val _tmpStatus: DownloadStatus
          _tmpStatus = __DownloadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpInVault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInVault).toInt()
          _tmpInVault = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpLastPlayedPositionMs: Long
          _tmpLastPlayedPositionMs = _stmt.getLong(_columnIndexOfLastPlayedPositionMs)
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpProtocol: StreamProtocol
          _tmpProtocol = __StreamProtocol_stringToEnum(_stmt.getText(_columnIndexOfProtocol))
          val _tmpExtractAudio: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfExtractAudio).toInt()
          _tmpExtractAudio = _tmp_1 != 0
          val _tmpClipStartMs: Long
          _tmpClipStartMs = _stmt.getLong(_columnIndexOfClipStartMs)
          val _tmpClipEndMs: Long
          _tmpClipEndMs = _stmt.getLong(_columnIndexOfClipEndMs)
          val _tmpSlideImages: String?
          if (_stmt.isNull(_columnIndexOfSlideImages)) {
            _tmpSlideImages = null
          } else {
            _tmpSlideImages = _stmt.getText(_columnIndexOfSlideImages)
          }
          val _tmpStartAfter: Long
          _tmpStartAfter = _stmt.getLong(_columnIndexOfStartAfter)
          val _tmpWifiOnly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfWifiOnly).toInt()
          _tmpWifiOnly = _tmp_2 != 0
          _result =
              DownloadEntity(_tmpId,_tmpTitle,_tmpPageUrl,_tmpSourceHost,_tmpThumbnail,_tmpUrl,_tmpAudioUrl,_tmpFilePath,_tmpMimeType,_tmpType,_tmpQuality,_tmpTotalBytes,_tmpDownloadedBytes,_tmpAudioTotalBytes,_tmpAudioDownloadedBytes,_tmpStatus,_tmpError,_tmpDurationSec,_tmpCreatedAt,_tmpCompletedAt,_tmpInVault,_tmpDeletedAt,_tmpLastPlayedPositionMs,_tmpHeaders,_tmpProtocol,_tmpExtractAudio,_tmpClipStartMs,_tmpClipEndMs,_tmpSlideImages,_tmpStartAfter,_tmpWifiOnly)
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
   * Counts every row, trashed or not, whose filePath equals the argument exactly. A result above 1
   * means several rows share the file path.
   */
  public override suspend fun countWithPath(path: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM downloads WHERE filePath = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The path is the only parameter and is matched with plain =, so case and trailing
        // characters must be identical.
        _stmt.bindText(_argIndex, path)
        val _result: Int
        // COUNT(*) always yields one row, so the 0 fallback is used only if step reports no row.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the count, read as a long and narrowed to Int.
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
   * Sets only the two progress counters, downloadedBytes and audioDownloadedBytes, for one row.
   * The totals and all other columns stay as they were. It runs writable inside a transaction, and
   * an unknown id changes nothing without error.
   */
  public override suspend fun updateProgress(
    id: Long,
    video: Long,
    audio: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE downloads SET downloadedBytes = ?, audioDownloadedBytes = ? WHERE id = ?"
    // apply makes the prepared statement the receiver, so bindLong, step and close act on it. The
    // finally close runs even if a bind throws.
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindLong(_argIndex, video)
        _argIndex = 2
        bindLong(_argIndex, audio)
        _argIndex = 3
        bindLong(_argIndex, id)
        // One step executes the UPDATE; its Boolean result is ignored because an UPDATE yields no
        // rows.
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Like updateProgress, but it also rewrites both totals in the same statement, so the four
   * counters change together. For example, updateTransfer(5, 100, 20, 1000, 200) leaves row 5 with
   * downloadedBytes 100, audioDownloadedBytes 20, totalBytes 1000 and audioTotalBytes 200.
   */
  public override suspend fun updateTransfer(
    id: Long,
    video: Long,
    audio: Long,
    videoTotal: Long,
    audioTotal: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE downloads SET downloadedBytes = ?, audioDownloadedBytes = ?, totalBytes = ?, audioTotalBytes = ? WHERE id = ?"
    // The bind order follows the SET clause: video, audio, videoTotal, audioTotal, and then id for
    // the WHERE. Swapping two arguments at the call site would store totals as progress without
    // any error.
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindLong(_argIndex, video)
        _argIndex = 2
        bindLong(_argIndex, audio)
        _argIndex = 3
        bindLong(_argIndex, videoTotal)
        _argIndex = 4
        bindLong(_argIndex, audioTotal)
        _argIndex = 5
        bindLong(_argIndex, id)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Writes status and error together in one statement. Passing a null error clears any earlier
   * message, so a move to RUNNING with null error wipes the text left by a FAILED state.
   */
  public override suspend fun updateStatus(
    id: Long,
    status: DownloadStatus,
    error: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE downloads SET status = ?, error = ? WHERE id = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        // The status is bound through the same name-text converter the readers use, so the stored
        // value always parses back.
        bindText(_argIndex, __DownloadStatus_enumToString(status))
        _argIndex = 2
        // A null error becomes SQL NULL, which the readers turn back into Kotlin null.
        if (error == null) {
          bindNull(_argIndex)
        } else {
          bindText(_argIndex, error)
        }
        _argIndex = 3
        bindLong(_argIndex, id)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Writes only lastPlayedPositionMs for one row, with no checks on the position value. An unknown
   * id changes nothing.
   */
  public override suspend fun updatePosition(id: Long, pos: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE downloads SET lastPlayedPositionMs = ? WHERE id = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindLong(_argIndex, pos)
        _argIndex = 2
        bindLong(_argIndex, id)
        // One step runs the UPDATE; the statement is closed right after in finally.
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Removes the listed rows from the table entirely, which is different from trashing them by
   * setting deletedAt. Ids with no row are skipped without error, and a repeated id has no extra
   * effect.
   */
  public override suspend fun delete(ids: List<Long>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM downloads WHERE id IN (")
    val _inputSize: Int = ids.size
    // One placeholder is added per id. For example, three ids produce "DELETE FROM downloads WHERE
    // id IN (?,?,?)". The SQL is assembled inside the transactional block because its shape
    // depends on the list size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        // Ids are bound from index 1 in list order, matching the placeholders just appended.
        for (_item: Long in ids) {
          bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single step deletes every matching row at once, inside the transaction opened by
        // performSuspending.
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Maps each ContentType to the text stored in the type column. The when covers every constant
   * with no else branch, so adding a constant stops compilation until a branch is added here.
   */
  private fun __ContentType_enumToString(_value: ContentType): String = when (_value) {
    ContentType.VIDEO -> "VIDEO"
    ContentType.AUDIO -> "AUDIO"
    ContentType.IMAGE -> "IMAGE"
    ContentType.OTHER -> "OTHER"
  }

  /**
   * Produces the status text used both by the row adapters and by byStatus and updateStatus. Each
   * constant maps to its own name, such as WAITING_NETWORK to WAITING_NETWORK.
   */
  private fun __DownloadStatus_enumToString(_value: DownloadStatus): String = when (_value) {
    DownloadStatus.QUEUED -> "QUEUED"
    DownloadStatus.RUNNING -> "RUNNING"
    DownloadStatus.PAUSED -> "PAUSED"
    DownloadStatus.WAITING_NETWORK -> "WAITING_NETWORK"
    DownloadStatus.MERGING -> "MERGING"
    DownloadStatus.COMPLETED -> "COMPLETED"
    DownloadStatus.FAILED -> "FAILED"
  }

  /**
   * Only two protocols exist, and each is stored under its name. A new constant must also be added
   * to __StreamProtocol_stringToEnum, or rows written with it cannot be read back.
   */
  private fun __StreamProtocol_enumToString(_value: StreamProtocol): String = when (_value) {
    StreamProtocol.HTTP -> "HTTP"
    StreamProtocol.HLS -> "HLS"
  }

  /**
   * The reverse of __ContentType_enumToString. Matching is exact and case-sensitive, so video or a
   * stray space is rejected. The exception message carries the offending text, and the exception
   * propagates out of whichever query read the row.
   */
  private fun __ContentType_stringToEnum(_value: String): ContentType = when (_value) {
    "VIDEO" -> ContentType.VIDEO
    "AUDIO" -> ContentType.AUDIO
    "IMAGE" -> ContentType.IMAGE
    "OTHER" -> ContentType.OTHER
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Accepts only the seven names written by __DownloadStatus_enumToString. Any other stored text
   * throws, and the whole read containing that row fails rather than skipping it.
   */
  private fun __DownloadStatus_stringToEnum(_value: String): DownloadStatus = when (_value) {
    "QUEUED" -> DownloadStatus.QUEUED
    "RUNNING" -> DownloadStatus.RUNNING
    "PAUSED" -> DownloadStatus.PAUSED
    "WAITING_NETWORK" -> DownloadStatus.WAITING_NETWORK
    "MERGING" -> DownloadStatus.MERGING
    "COMPLETED" -> DownloadStatus.COMPLETED
    "FAILED" -> DownloadStatus.FAILED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Accepts HTTP or HLS exactly; any other text throws IllegalArgumentException.
   */
  private fun __StreamProtocol_stringToEnum(_value: String): StreamProtocol = when (_value) {
    "HTTP" -> StreamProtocol.HTTP
    "HLS" -> StreamProtocol.HLS
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Gives Room the list of type-converter classes this DAO needs.
   */
  public companion object {
    /**
     * The list is empty because every enum and boolean column is converted by the private
     * functions above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
