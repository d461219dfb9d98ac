/*
 * Describes and checks the SQLite schema behind JalriRoDatabase, and hands out one shared DAO
 * object per data area. When Room opens the file it calls createOpenDelegate. The returned
 * delegate builds all thirteen tables on an empty file and drops them when the database is
 * rebuilt. On every open it compares each table's real structure with the expected one and fails
 * with an Expected/Found report on the first mismatch. createInvalidationTracker watches the same
 * thirteen tables, so DAO observers hear about writes. The table lists in createAllTables,
 * dropAllTables, onValidateSchema and createInvalidationTracker must stay in step, or one of these
 * paths misses a table.
 */
package com.talratia.jalriro.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete JalriRoDatabase that overrides its schema hooks and DAO accessors. Every DAO
 * implementation receives this database instance as its only constructor argument. The Suppress
 * list only silences warnings and does not change behaviour.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class JalriRoDatabase_Impl : JalriRoDatabase() {
  /**
   * Kotlin lazy runs in synchronized mode by default, so DownloadDao_Impl is built on the first
   * downloadDao() call and that same object is returned afterwards, even if two threads ask at
   * once. Inside the block, this refers to the database, because the lambda has no receiver of its
   * own.
   */
  private val _downloadDao: Lazy<DownloadDao> = lazy {
    DownloadDao_Impl(this)
  }

  /**
   * Same lazy pattern as above. Nothing is built for sites until siteDao() is first called, so an
   * app run that never touches sites never creates SiteDao_Impl.
   */
  private val _siteDao: Lazy<SiteDao> = lazy {
    SiteDao_Impl(this)
  }

  /**
   * Backs historyDao(). Built once and reused, like the other DAO fields.
   */
  private val _historyDao: Lazy<HistoryDao> = lazy {
    HistoryDao_Impl(this)
  }

  /**
   * Backs bookmarkDao(). Because the lazy value is cached, callers may hold the returned DAO or
   * call the accessor again and get the same object.
   */
  private val _bookmarkDao: Lazy<BookmarkDao> = lazy {
    BookmarkDao_Impl(this)
  }

  /**
   * Backs searchHistoryDao(). Created on first use with this database.
   */
  private val _searchHistoryDao: Lazy<SearchHistoryDao> = lazy {
    SearchHistoryDao_Impl(this)
  }

  /**
   * Backs deletedHistoryDao(). Created on first use with this database.
   */
  private val _deletedHistoryDao: Lazy<DeletedHistoryDao> = lazy {
    DeletedHistoryDao_Impl(this)
  }

  /**
   * Backs playHistoryDao(). Created on first use with this database.
   */
  private val _playHistoryDao: Lazy<PlayHistoryDao> = lazy {
    PlayHistoryDao_Impl(this)
  }

  /**
   * Backs savedVideoDao(). Created on first use with this database.
   */
  private val _savedVideoDao: Lazy<SavedVideoDao> = lazy {
    SavedVideoDao_Impl(this)
  }

  /**
   * Backs bulkDao(). A single lazy instance, like the rest.
   */
  private val _bulkDao: Lazy<BulkDao> = lazy {
    BulkDao_Impl(this)
  }

  /**
   * Backs localPlaylistDao(). A single lazy instance, like the rest.
   */
  private val _localPlaylistDao: Lazy<LocalPlaylistDao> = lazy {
    LocalPlaylistDao_Impl(this)
  }

  /**
   * Backs subscriptionDao(). It is the last of the eleven DAO fields, and each one pairs with
   * exactly one accessor at the end of the class.
   */
  private val _subscriptionDao: Lazy<SubscriptionDao> = lazy {
    SubscriptionDao_Impl(this)
  }

  /**
   * Builds the object Room uses to create, drop, migrate and validate the schema. A new delegate
   * is built on each call, but it holds no state beyond the constants passed to its constructor.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 10 is the schema version that Room compares with the version stored in the file to decide
    // whether migrations must run. The first string is the identity hash, and it must equal the
    // value inserted into room_master_table in createAllTables, or opening a freshly created file
    // fails the identity check. Room also accepts the second string when checking an existing
    // file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(10, "43d0918f3916328c8e310cf5e0947e24", "e2e79c60b6982ff3330e8ccaefd72732") {
      // Runs against an empty file, and again after dropAllTables when the database is rebuilt.
      // Every statement uses IF NOT EXISTS, so a repeated run leaves existing tables and indexes
      // alone instead of throwing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT makes SQLite never hand out an id used before, even after deleting the
        // highest row. Flags such as inVault, extractAudio and wifiOnly are stored as INTEGER. A
        // column with DEFAULT gets that value when an INSERT leaves it out. Each DEFAULT here must
        // reappear unchanged in onValidateSchema: protocol needs 'HTTP' with its quotes, and
        // clipStartMs needs 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `pageUrl` TEXT, `sourceHost` TEXT, `thumbnail` TEXT, `url` TEXT NOT NULL, `audioUrl` TEXT, `filePath` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `type` TEXT NOT NULL, `quality` TEXT, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `audioTotalBytes` INTEGER NOT NULL, `audioDownloadedBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `error` TEXT, `durationSec` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `completedAt` INTEGER NOT NULL, `inVault` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, `lastPlayedPositionMs` INTEGER NOT NULL, `headers` TEXT, `protocol` TEXT NOT NULL DEFAULT 'HTTP', `extractAudio` INTEGER NOT NULL DEFAULT 0, `clipStartMs` INTEGER NOT NULL DEFAULT 0, `clipEndMs` INTEGER NOT NULL DEFAULT 0, `slideImages` TEXT, `startAfter` INTEGER NOT NULL DEFAULT 0, `wifiOnly` INTEGER NOT NULL DEFAULT 0)")
        // Plain, non-unique index, so many rows may share a status. The index name must match the
        // TableInfo.Index expected in onValidateSchema, or validation reports a mismatch.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_downloads_status` ON `downloads` (`status`)")
        // Indexes deletedAt for filtering or ordering on that column. Like the status index, its
        // name and column list are checked on every open.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_downloads_deletedAt` ON `downloads` (`deletedAt`)")
        // No index is declared, so lookups by url or position scan the table. The matching
        // expected TableInfo also lists no indices.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sites` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `builtIn` INTEGER NOT NULL, `position` INTEGER NOT NULL)")
        // id is the only key, so the same url may appear in many rows, one per stored visit.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `browser_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `visitedAt` INTEGER NOT NULL)")
        // Non-unique on purpose: adding a second row with a url already present succeeds, unlike
        // the bookmarks index below.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_browser_history_url` ON `browser_history` (`url`)")
        // Same four-column shape as browser_history, but url uniqueness is enforced by the index
        // on the next line rather than by the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // UNIQUE makes a second bookmark with an existing url violate a constraint. Whether that
        // fails, replaces or is ignored depends on the conflict strategy of the DAO statement
        // doing the insert.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bookmarks_url` ON `bookmarks` (`url`)")
        // There is no id column. The query text itself is the primary key, so each distinct query
        // string exists at most once.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `search_history` (`query` TEXT NOT NULL, `searchedAt` INTEGER NOT NULL, PRIMARY KEY(`query`))")
        // Independent of downloads. No key or constraint links its rows to downloads rows, so
        // removing one never affects the other.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `deleted_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `pageUrl` TEXT, `url` TEXT NOT NULL, `thumbnail` TEXT, `mimeType` TEXT NOT NULL, `quality` TEXT, `sizeBytes` INTEGER NOT NULL, `durationSec` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL)")
        // Indexes deletedAt, the only index on this table, and it is checked by name in
        // onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_deleted_history_deletedAt` ON `deleted_history` (`deletedAt`)")
        // Keyed by itemKey, a TEXT primary key, so each item has at most one row. It holds the
        // last positionMs and durationMs for that item.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `play_history` (`itemKey` TEXT NOT NULL, `title` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `openedAt` INTEGER NOT NULL, `thumbnail` TEXT, `uploader` TEXT, PRIMARY KEY(`itemKey`))")
        // Index on openedAt, the column a most-recent-first listing would order by.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_openedAt` ON `play_history` (`openedAt`)")
        // url is the primary key, so saving the same url twice conflicts instead of adding a
        // duplicate. Unlike other tables, uploader is NOT NULL here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_videos` (`url` TEXT NOT NULL, `title` TEXT NOT NULL, `thumbnail` TEXT, `uploader` TEXT NOT NULL, `durationSec` INTEGER NOT NULL, `savedAt` INTEGER NOT NULL, PRIMARY KEY(`url`))")
        // Index on savedAt. Its name must match the expected index in the saved_videos check.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_videos_savedAt` ON `saved_videos` (`savedAt`)")
        // When an INSERT omits quality, the stored value is the text P720. The validation entry
        // for this column carries the same quoted default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bulk_jobs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `folder` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `quality` TEXT NOT NULL DEFAULT 'P720')")
        // jobId and downloadId are plain INTEGER columns with no FOREIGN KEY. SQLite neither
        // checks that they refer to existing rows nor removes items when their job row is deleted;
        // keeping them consistent is left to the code that writes these tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bulk_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jobId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `link` TEXT NOT NULL, `title` TEXT, `status` TEXT NOT NULL, `message` TEXT, `downloadId` INTEGER NOT NULL)")
        // Index on jobId, so fetching all items of one job avoids a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bulk_items_jobId` ON `bulk_items` (`jobId`)")
        // source is the only nullable column, and isMusic is a flag stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `isMusic` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `source` TEXT)")
        // playlistId, like jobId above, has no FOREIGN KEY. Ordering within a playlist rests on
        // the position column, which has no uniqueness rule, so two items may share a position.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_playlist_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `thumbnail` TEXT, `uploader` TEXT, `durationSec` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL)")
        // Index on playlistId, used when selecting one playlist's items.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_local_playlist_items_playlistId` ON `local_playlist_items` (`playlistId`)")
        // Keyed by url, so one row per subscribed url. avatar and lastVideo may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `subscriptions` (`url` TEXT NOT NULL, `name` TEXT NOT NULL, `avatar` TEXT, `subscribedAt` INTEGER NOT NULL, `lastVideo` TEXT, PRIMARY KEY(`url`))")
        // Bookkeeping table read by Room, not by the app's DAOs. It survives dropAllTables because
        // it is not in that list.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row, even when createAllTables runs
        // again after a rebuild. The hash written here equals the first string passed to
        // RoomOpenDelegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '43d0918f3916328c8e310cf5e0947e24')")
      }

      // Used when the database is rebuilt rather than migrated: every app table is removed, and
      // SQLite removes each table's indexes with it. room_master_table is kept, and its row is
      // overwritten when createAllTables runs next.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // Order does not matter because no table references another through a foreign key.
        connection.execSQL("DROP TABLE IF EXISTS `downloads`")
        connection.execSQL("DROP TABLE IF EXISTS `sites`")
        connection.execSQL("DROP TABLE IF EXISTS `browser_history`")
        connection.execSQL("DROP TABLE IF EXISTS `bookmarks`")
        connection.execSQL("DROP TABLE IF EXISTS `search_history`")
        connection.execSQL("DROP TABLE IF EXISTS `deleted_history`")
        connection.execSQL("DROP TABLE IF EXISTS `play_history`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_videos`")
        connection.execSQL("DROP TABLE IF EXISTS `bulk_jobs`")
        connection.execSQL("DROP TABLE IF EXISTS `bulk_items`")
        connection.execSQL("DROP TABLE IF EXISTS `local_playlists`")
        connection.execSQL("DROP TABLE IF EXISTS `local_playlist_items`")
        // Last of the thirteen tables. A table added to createAllTables must also be added here,
        // or a rebuild would keep its old data.
        connection.execSQL("DROP TABLE IF EXISTS `subscriptions`")
      }

      // Runs after createAllTables on a new file and does nothing, so a fresh database starts with
      // every table empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on each open, after creation, migration and validation have succeeded.
      public override fun onOpen(connection: SQLiteConnection) {
        // Prepares the invalidation tracker on this connection, so writes to the tables named in
        // createInvalidationTracker can be reported to observers. Without this call, observed
        // queries would not learn of changes.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step touches the tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes any full-text-search sync triggers first, so that migrations which alter or
        // recreate tables do not fire or break on triggers tied to the old layout.
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after migrations; onValidateSchema is what confirms their result.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the thirteen tables one by one in a fixed order. For each, it builds the expected
      // TableInfo, reads the real one from the file and compares them. It returns invalid with a
      // report at the first mismatch, so later tables are not examined in that pass. It returns
      // valid only when every table matches.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Map equality ignores insertion order, so the comparison depends on which columns exist
        // and their properties, not on the order of the put calls.
        val _columnsDownloads: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are: name, SQL type, not-null flag, position in the primary key (1 is
        // the first key column, 0 means not part of the key), default value text, and origin. For
        // example, id is INTEGER, NOT NULL, key position 1, with no default.
        _columnsDownloads.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false because pageUrl is declared TEXT without NOT NULL. If a migration adds
        // it as NOT NULL, this comparison fails.
        _columnsDownloads.put("pageUrl", TableInfo.Column("pageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("sourceHost", TableInfo.Column("sourceHost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // url is TEXT NOT NULL, so notNull is true.
        _columnsDownloads.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("audioUrl", TableInfo.Column("audioUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("quality", TableInfo.Column("quality", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("downloadedBytes", TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("audioTotalBytes", TableInfo.Column("audioTotalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("audioDownloadedBytes", TableInfo.Column("audioDownloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("completedAt", TableInfo.Column("completedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("inVault", TableInfo.Column("inVault", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("lastPlayedPositionMs", TableInfo.Column("lastPlayedPositionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("headers", TableInfo.Column("headers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is given as SQL text including its quotes, 'HTTP', matching the DEFAULT
        // clause in createAllTables. Writing HTTP without quotes here would not match.
        _columnsDownloads.put("protocol", TableInfo.Column("protocol", "TEXT", true, 0, "'HTTP'", TableInfo.CREATED_FROM_ENTITY))
        // Numeric defaults are written as the text 0, the same form the CREATE statement uses.
        _columnsDownloads.put("extractAudio", TableInfo.Column("extractAudio", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("clipStartMs", TableInfo.Column("clipStartMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("clipEndMs", TableInfo.Column("clipEndMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("slideImages", TableInfo.Column("slideImages", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloads.put("startAfter", TableInfo.Column("startAfter", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // wifiOnly is the last column. A file whose downloads table lacks it, for example after a
        // migration that forgot to add it, fails the comparison below.
        _columnsDownloads.put("wifiOnly", TableInfo.Column("wifiOnly", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // Empty set: the real table must also report no foreign keys, so adding one in SQL without
        // adding it here would fail validation.
        val _foreignKeysDownloads: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesDownloads: MutableSet<TableInfo.Index> = LinkedHashSet()
        // Index arguments are: name, unique flag, columns and sort orders. ASC is the order SQLite
        // reports when none is written in CREATE INDEX.
        _indicesDownloads.add(TableInfo.Index("index_downloads_status", false, listOf("status"), listOf("ASC")))
        _indicesDownloads.add(TableInfo.Index("index_downloads_deletedAt", false, listOf("deletedAt"), listOf("ASC")))
        // Expected description of downloads, assembled from the maps above.
        val _infoDownloads: TableInfo = TableInfo("downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads)
        // Reads the columns, foreign keys and indexes that the open file actually has for
        // downloads.
        val _existingDownloads: TableInfo = read(connection, "downloads")
        // Compares table name, columns, foreign keys and indices as value equality, not object
        // identity.
        if (!_infoDownloads.equals(_existingDownloads)) {
          // Returns invalid with a text of the form "downloads(…DownloadEntity).", then
          // "Expected:" and the expected description, then "Found:" and what the file holds. Room
          // then refuses to open the database, and the remaining tables are not checked.
          return RoomOpenDelegate.ValidationResult(false, ("""
              |downloads(com.talratia.jalriro.core.database.DownloadEntity).
              | Expected:
              |""".trimMargin() + _infoDownloads + "\n"
                  + " Found:\n" + _existingDownloads))
        }
        // Second table checked. It is reached only if downloads matched.
        val _columnsSites: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSites.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSites.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSites.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSites.put("builtIn", TableInfo.Column("builtIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSites.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSites: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSites: MutableSet<TableInfo.Index> = LinkedHashSet()
        // No indices are expected, so an index created on sites outside createAllTables would
        // cause a mismatch.
        val _infoSites: TableInfo = TableInfo("sites", _columnsSites, _foreignKeysSites, _indicesSites)
        val _existingSites: TableInfo = read(connection, "sites")
        if (!_infoSites.equals(_existingSites)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |sites(com.talratia.jalriro.core.database.SiteEntity).
              | Expected:
              |""".trimMargin() + _infoSites + "\n"
                  + " Found:\n" + _existingSites))
        }
        // browser_history expects one non-unique index on url.
        val _columnsBrowserHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBrowserHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBrowserHistory.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBrowserHistory.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBrowserHistory.put("visitedAt", TableInfo.Column("visitedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBrowserHistory: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesBrowserHistory: MutableSet<TableInfo.Index> = LinkedHashSet()
        // unique is false, matching the plain CREATE INDEX. Making the SQL index UNIQUE would fail
        // here.
        _indicesBrowserHistory.add(TableInfo.Index("index_browser_history_url", false, listOf("url"), listOf("ASC")))
        val _infoBrowserHistory: TableInfo = TableInfo("browser_history", _columnsBrowserHistory, _foreignKeysBrowserHistory, _indicesBrowserHistory)
        val _existingBrowserHistory: TableInfo = read(connection, "browser_history")
        if (!_infoBrowserHistory.equals(_existingBrowserHistory)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |browser_history(com.talratia.jalriro.core.database.HistoryEntity).
              | Expected:
              |""".trimMargin() + _infoBrowserHistory + "\n"
                  + " Found:\n" + _existingBrowserHistory))
        }
        // bookmarks has the same column shape as browser_history; only the index differs.
        val _columnsBookmarks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBookmarks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookmarks: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesBookmarks: MutableSet<TableInfo.Index> = LinkedHashSet()
        // unique is true, mirroring CREATE UNIQUE INDEX. Both the flag and the name must agree
        // with the SQL.
        _indicesBookmarks.add(TableInfo.Index("index_bookmarks_url", true, listOf("url"), listOf("ASC")))
        val _infoBookmarks: TableInfo = TableInfo("bookmarks", _columnsBookmarks, _foreignKeysBookmarks, _indicesBookmarks)
        val _existingBookmarks: TableInfo = read(connection, "bookmarks")
        if (!_infoBookmarks.equals(_existingBookmarks)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |bookmarks(com.talratia.jalriro.core.database.BookmarkEntity).
              | Expected:
              |""".trimMargin() + _infoBookmarks + "\n"
                  + " Found:\n" + _existingBookmarks))
        }
        // search_history has two columns and no indices.
        val _columnsSearchHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // query has key position 1, as the only primary-key column of a TEXT key.
        _columnsSearchHistory.put("query", TableInfo.Column("query", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchHistory.put("searchedAt", TableInfo.Column("searchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSearchHistory: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSearchHistory: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoSearchHistory: TableInfo = TableInfo("search_history", _columnsSearchHistory, _foreignKeysSearchHistory, _indicesSearchHistory)
        val _existingSearchHistory: TableInfo = read(connection, "search_history")
        if (!_infoSearchHistory.equals(_existingSearchHistory)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |search_history(com.talratia.jalriro.core.database.SearchQueryEntity).
              | Expected:
              |""".trimMargin() + _infoSearchHistory + "\n"
                  + " Found:\n" + _existingSearchHistory))
        }
        // deleted_history expects ten columns and one index on deletedAt.
        val _columnsDeletedHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDeletedHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedHistory.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedHistory.put("pageUrl", TableInfo.Column("pageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedHistory.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedHistory.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedHistory.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedHistory.put("quality", TableInfo.Column("quality", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedHistory.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedHistory.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedHistory.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDeletedHistory: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesDeletedHistory: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesDeletedHistory.add(TableInfo.Index("index_deleted_history_deletedAt", false, listOf("deletedAt"), listOf("ASC")))
        val _infoDeletedHistory: TableInfo = TableInfo("deleted_history", _columnsDeletedHistory, _foreignKeysDeletedHistory, _indicesDeletedHistory)
        val _existingDeletedHistory: TableInfo = read(connection, "deleted_history")
        if (!_infoDeletedHistory.equals(_existingDeletedHistory)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |deleted_history(com.talratia.jalriro.core.database.DeletedHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoDeletedHistory + "\n"
                  + " Found:\n" + _existingDeletedHistory))
        }
        // play_history is keyed by itemKey.
        val _columnsPlayHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // itemKey is TEXT, NOT NULL, at key position 1. With 0 here, a table that really keys on
        // itemKey would not match.
        _columnsPlayHistory.put("itemKey", TableInfo.Column("itemKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("openedAt", TableInfo.Column("openedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("uploader", TableInfo.Column("uploader", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayHistory: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesPlayHistory: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesPlayHistory.add(TableInfo.Index("index_play_history_openedAt", false, listOf("openedAt"), listOf("ASC")))
        val _infoPlayHistory: TableInfo = TableInfo("play_history", _columnsPlayHistory, _foreignKeysPlayHistory, _indicesPlayHistory)
        val _existingPlayHistory: TableInfo = read(connection, "play_history")
        if (!_infoPlayHistory.equals(_existingPlayHistory)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |play_history(com.talratia.jalriro.core.database.PlayHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoPlayHistory + "\n"
                  + " Found:\n" + _existingPlayHistory))
        }
        // saved_videos is keyed by url.
        val _columnsSavedVideos: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSavedVideos.put("url", TableInfo.Column("url", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedVideos.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedVideos.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // uploader is notNull true here, unlike the nullable uploader in play_history and
        // local_playlist_items.
        _columnsSavedVideos.put("uploader", TableInfo.Column("uploader", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedVideos.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedVideos.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedVideos: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSavedVideos: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesSavedVideos.add(TableInfo.Index("index_saved_videos_savedAt", false, listOf("savedAt"), listOf("ASC")))
        val _infoSavedVideos: TableInfo = TableInfo("saved_videos", _columnsSavedVideos, _foreignKeysSavedVideos, _indicesSavedVideos)
        val _existingSavedVideos: TableInfo = read(connection, "saved_videos")
        if (!_infoSavedVideos.equals(_existingSavedVideos)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |saved_videos(com.talratia.jalriro.core.database.SavedVideoEntity).
              | Expected:
              |""".trimMargin() + _infoSavedVideos + "\n"
                  + " Found:\n" + _existingSavedVideos))
        }
        // bulk_jobs carries one defaulted column.
        val _columnsBulkJobs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBulkJobs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBulkJobs.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBulkJobs.put("folder", TableInfo.Column("folder", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBulkJobs.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default text 'P720' includes the quotes from the CREATE statement.
        _columnsBulkJobs.put("quality", TableInfo.Column("quality", "TEXT", true, 0, "'P720'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBulkJobs: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesBulkJobs: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoBulkJobs: TableInfo = TableInfo("bulk_jobs", _columnsBulkJobs, _foreignKeysBulkJobs, _indicesBulkJobs)
        val _existingBulkJobs: TableInfo = read(connection, "bulk_jobs")
        if (!_infoBulkJobs.equals(_existingBulkJobs)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |bulk_jobs(com.talratia.jalriro.core.database.BulkJobEntity).
              | Expected:
              |""".trimMargin() + _infoBulkJobs + "\n"
                  + " Found:\n" + _existingBulkJobs))
        }
        // bulk_items expects an index on jobId and no foreign keys.
        val _columnsBulkItems: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBulkItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBulkItems.put("jobId", TableInfo.Column("jobId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBulkItems.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBulkItems.put("link", TableInfo.Column("link", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBulkItems.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBulkItems.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBulkItems.put("message", TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBulkItems.put("downloadId", TableInfo.Column("downloadId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBulkItems: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesBulkItems: MutableSet<TableInfo.Index> = LinkedHashSet()
        // The jobId index name must match the SQL one exactly.
        _indicesBulkItems.add(TableInfo.Index("index_bulk_items_jobId", false, listOf("jobId"), listOf("ASC")))
        val _infoBulkItems: TableInfo = TableInfo("bulk_items", _columnsBulkItems, _foreignKeysBulkItems, _indicesBulkItems)
        val _existingBulkItems: TableInfo = read(connection, "bulk_items")
        if (!_infoBulkItems.equals(_existingBulkItems)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |bulk_items(com.talratia.jalriro.core.database.BulkItemEntity).
              | Expected:
              |""".trimMargin() + _infoBulkItems + "\n"
                  + " Found:\n" + _existingBulkItems))
        }
        // local_playlists expects no indices.
        val _columnsLocalPlaylists: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLocalPlaylists.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylists.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylists.put("isMusic", TableInfo.Column("isMusic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylists.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylists.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalPlaylists: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesLocalPlaylists: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoLocalPlaylists: TableInfo = TableInfo("local_playlists", _columnsLocalPlaylists, _foreignKeysLocalPlaylists, _indicesLocalPlaylists)
        val _existingLocalPlaylists: TableInfo = read(connection, "local_playlists")
        if (!_infoLocalPlaylists.equals(_existingLocalPlaylists)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |local_playlists(com.talratia.jalriro.core.database.LocalPlaylistEntity).
              | Expected:
              |""".trimMargin() + _infoLocalPlaylists + "\n"
                  + " Found:\n" + _existingLocalPlaylists))
        }
        // local_playlist_items expects nine columns and an index on playlistId.
        val _columnsLocalPlaylistItems: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLocalPlaylistItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylistItems.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylistItems.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylistItems.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylistItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylistItems.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylistItems.put("uploader", TableInfo.Column("uploader", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylistItems.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPlaylistItems.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalPlaylistItems: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesLocalPlaylistItems: MutableSet<TableInfo.Index> = LinkedHashSet()
        // This index is the only structure tying items to playlists that validation checks. There
        // is no foreign key to compare.
        _indicesLocalPlaylistItems.add(TableInfo.Index("index_local_playlist_items_playlistId", false, listOf("playlistId"), listOf("ASC")))
        val _infoLocalPlaylistItems: TableInfo = TableInfo("local_playlist_items", _columnsLocalPlaylistItems, _foreignKeysLocalPlaylistItems, _indicesLocalPlaylistItems)
        val _existingLocalPlaylistItems: TableInfo = read(connection, "local_playlist_items")
        if (!_infoLocalPlaylistItems.equals(_existingLocalPlaylistItems)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |local_playlist_items(com.talratia.jalriro.core.database.LocalPlaylistItemEntity).
              | Expected:
              |""".trimMargin() + _infoLocalPlaylistItems + "\n"
                  + " Found:\n" + _existingLocalPlaylistItems))
        }
        // subscriptions is the last table checked. Passing it means all thirteen matched.
        val _columnsSubscriptions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // url has key position 1, so it is the sole primary key.
        _columnsSubscriptions.put("url", TableInfo.Column("url", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptions.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptions.put("avatar", TableInfo.Column("avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptions.put("subscribedAt", TableInfo.Column("subscribedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSubscriptions.put("lastVideo", TableInfo.Column("lastVideo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSubscriptions: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSubscriptions: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoSubscriptions: TableInfo = TableInfo("subscriptions", _columnsSubscriptions, _foreignKeysSubscriptions, _indicesSubscriptions)
        val _existingSubscriptions: TableInfo = read(connection, "subscriptions")
        if (!_infoSubscriptions.equals(_existingSubscriptions)) {
          return RoomOpenDelegate.ValidationResult(false, ("""
              |subscriptions(com.talratia.jalriro.core.database.SubscriptionEntity).
              | Expected:
              |""".trimMargin() + _infoSubscriptions + "\n"
                  + " Found:\n" + _existingSubscriptions))
        }
        // The null message goes with a valid result, because no mismatch was found.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Handed back to Room, which calls the create, drop, migrate, open and validate hooks above as
    // the file's state requires.
    return _openDelegate
  }

  /**
   * Lists the tables whose writes are tracked, so observers registered on them can be notified.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No full-text-search tables, so no content tables map to shadow tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // No views, so no view depends on underlying tables.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These names must be the SQL table names, not entity class names. A table left out here would
    // never notify observers of changes, even though it exists and validates.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "downloads", "sites", "browser_history", "bookmarks", "search_history", "deleted_history", "play_history", "saved_videos", "bulk_jobs", "bulk_items", "local_playlists", "local_playlist_items", "subscriptions")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares it needs, so Room
   * can check that they were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each entry asks the matching implementation class for its own list, keeping this map in step
    // with the DAOs without restating their converters here.
    _typeConvertersMap.put(DownloadDao::class, DownloadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SiteDao::class, SiteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HistoryDao::class, HistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BookmarkDao::class, BookmarkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SearchHistoryDao::class, SearchHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DeletedHistoryDao::class, DeletedHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlayHistoryDao::class, PlayHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedVideoDao::class, SavedVideoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BulkDao::class, BulkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LocalPlaylistDao::class, LocalPlaylistDao_Impl.getRequiredConverters())
    // Eleven entries, one per DAO accessor below.
    _typeConvertersMap.put(SubscriptionDao::class, SubscriptionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty: there are no auto-migration spec classes for Room to instantiate.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Returned as an empty mutable set; callers receive no specs.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations, so any upgrade to version 10 depends on migrations supplied
   * when the database is built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the cached lazy instance, so every call yields the same DownloadDao for this database.
   */
  public override fun downloadDao(): DownloadDao = _downloadDao.value

  /**
   * Same cached instance on each call.
   */
  public override fun siteDao(): SiteDao = _siteDao.value

  public override fun historyDao(): HistoryDao = _historyDao.value

  public override fun bookmarkDao(): BookmarkDao = _bookmarkDao.value

  /**
   * Same cached instance on each call.
   */
  public override fun searchHistoryDao(): SearchHistoryDao = _searchHistoryDao.value

  public override fun deletedHistoryDao(): DeletedHistoryDao = _deletedHistoryDao.value

  public override fun playHistoryDao(): PlayHistoryDao = _playHistoryDao.value

  public override fun savedVideoDao(): SavedVideoDao = _savedVideoDao.value

  /**
   * Same cached instance on each call.
   */
  public override fun bulkDao(): BulkDao = _bulkDao.value

  public override fun localPlaylistDao(): LocalPlaylistDao = _localPlaylistDao.value

  /**
   * Last accessor. Each accessor reads only its own lazy field, so calling one never creates the
   * other DAOs.
   */
  public override fun subscriptionDao(): SubscriptionDao = _subscriptionDao.value
}
