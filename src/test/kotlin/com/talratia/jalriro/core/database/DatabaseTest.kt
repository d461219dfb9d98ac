/*
 * Opens JalriRoDatabase through the program's databaseModule (its file under the test data folder,
 * emptied before each test) and drives each DAO through its own queries: inserts, Flow readers,
 * deletes, IN lists, EXISTS flows and upserts.
 */
package com.talratia.jalriro.core.database

import com.talratia.jalriro.core.common.DesktopDirs
import com.talratia.jalriro.core.model.ContentType
import com.talratia.jalriro.core.model.DownloadStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.io.File

/**
 * Each test opens its own database through databaseModule alone, with no repositories on top.
 */
class DatabaseTest {
    private lateinit var db: JalriRoDatabase

    @BeforeEach
    fun open() {
        // Files starting with "jalriro.db" are deleted so every test begins on an empty database.
        // The safe call covers a missing folder.
        DesktopDirs.data.listFiles { f -> f.name.startsWith("jalriro.db") }?.forEach(File::delete)
        db = startKoin { modules(databaseModule) }.koin.get()
    }

    @AfterEach
    fun close() {
        db.close()
        stopKoin()
    }

    @Test
    fun downloadRoundTrip() = runBlocking {
        val dao = db.downloadDao()
        val row = DownloadEntity(
            title = "Clip", pageUrl = null, sourceHost = "h", thumbnail = null, url = "http://127.0.0.1/a.mp4",
            audioUrl = null, filePath = "/tmp/a.mp4", mimeType = "video/mp4", type = ContentType.VIDEO,
            quality = "720p", totalBytes = 10, downloadedBytes = 0, audioTotalBytes = 0, audioDownloadedBytes = 0,
            status = DownloadStatus.QUEUED, error = null, durationSec = 5, createdAt = 1, completedAt = 0,
            inVault = true, deletedAt = 0, lastPlayedPositionMs = 0, wifiOnly = true,
        )
        val id = dao.insert(row)
        // The comparison uses data-class equality over every column, so enums, booleans, nulls and
        // counters must all survive insert and read unchanged.
        assertEquals(row.copy(id = id), dao.get(id))
        assertEquals(listOf(row.copy(id = id)), dao.observeAll().first())
    }

    @Test
    fun sites() = runBlocking {
        val dao = db.siteDao()
        val a = dao.insert(SiteEntity(name = "A", url = "a", builtIn = true, position = 2))
        dao.insertAll(listOf(SiteEntity(name = "B", url = "b", builtIn = false, position = 1),
            SiteEntity(name = "C", url = "c", builtIn = true, position = 2)))
        // The sites must come out by position ascending. A and C share position 2 and must keep
        // insertion order, A first.
        assertEquals(listOf("B", "A", "C"), dao.observe().first().map { it.name })
        assertEquals(3, dao.count())
        // A row counts when either its URL or its name matches. ("a","none") matches only A,
        // giving 1. ("a","B") matches A and B, giving 2.
        assertEquals(1, dao.countUrlOrName("a", "none"))
        assertEquals(2, dao.countUrlOrName("a", "B"))
        // Only built-in rows may be renamed. A is built-in, so it becomes "A2"; B is not, so it
        // keeps its name.
        dao.renameBuiltIn("a", "A2")
        dao.renameBuiltIn("b", "B2")
        assertEquals(listOf("B", "A2", "C"), dao.observe().first().map { it.name })
        // insertAll returns no ids here, so B's id is looked up through its URL.
        val b = dao.observe().first().first { it.url == "b" }.id
        dao.delete(listOf(a, b))
        assertEquals(listOf("c"), dao.observe().first().map { it.url })
    }

    @Test
    fun historyAndBookmarks() = runBlocking {
        val h = db.historyDao()
        h.insert(HistoryEntity(title = "x", url = "u", visitedAt = 1))
        h.insert(HistoryEntity(title = "y", url = "u", visitedAt = 2))
        h.insert(HistoryEntity(title = "z", url = "v", visitedAt = 3))
        // History must be newest visitedAt first: z(3), y(2), x(1).
        assertEquals(listOf("z", "y", "x"), h.observe().first().map { it.title })
        // Every row with URL "u" goes, both x and y.
        h.deleteUrl("u")
        val left = h.observe().first()
        assertEquals(listOf("v"), left.map { it.url })
        h.insert(HistoryEntity(title = "w", url = "w", visitedAt = 4))
        // left was read before "w" was inserted, so this removes only the "v" row.
        h.delete(left.single().id)
        assertEquals(listOf("w"), h.observe().first().map { it.url })
        h.clear()
        assertTrue(h.observe().first().isEmpty())

        val b = db.bookmarkDao()
        assertFalse(b.observeIsSaved("p").first())
        b.insert(BookmarkEntity(title = "old", url = "p", createdAt = 1))
        // A second bookmark with the same URL must replace the first, leaving one row titled
        // "new".
        b.insert(BookmarkEntity(title = "new", url = "p", createdAt = 2))
        assertTrue(b.observeIsSaved("p").first())
        assertEquals(listOf("new"), b.observe().first().map { it.title })
        b.deleteUrl("p")
        assertFalse(b.observeIsSaved("p").first())
    }

    @Test
    fun deletedHistory() = runBlocking {
        val dao = db.deletedHistoryDao()
        fun row(t: String, at: Long, q: String?) = DeletedHistoryEntity(
            title = t, pageUrl = null, url = "u$t", thumbnail = "th", mimeType = "video/mp4",
            quality = q, sizeBytes = 9, durationSec = 3, deletedAt = at,
        )
        // observe must order by deletedAt descending: b(3), c(2), a(1).
        dao.insertAll(listOf(row("a", 1, null), row("b", 3, "1080p"), row("c", 2, null)))
        val all = dao.observe().first()
        assertEquals(listOf("b", "c", "a"), all.map { it.title })
        // The nullable quality and the other columns must round-trip; only the generated id is
        // taken from the stored row.
        assertEquals(row("b", 3, "1080p").copy(id = all[0].id), all[0])
        // This deletes b and a by id, leaving c.
        dao.delete(listOf(all[0].id, all[2].id))
        assertEquals(listOf("c"), dao.observe().first().map { it.title })
        dao.clear()
        assertTrue(dao.observe().first().isEmpty())
    }

    @Test
    fun savedVideos() = runBlocking {
        val dao = db.savedVideoDao()
        assertFalse(dao.isSaved("v1").first())
        dao.upsert(SavedVideoEntity("v1", "old", null, "up", 10, 1))
        // An upsert with an existing key "v1" replaces that row, not adding a second one.
        dao.upsert(SavedVideoEntity("v1", "new", "t", "up", 10, 3))
        dao.upsert(SavedVideoEntity("v2", "two", null, "up", 5, 2))
        assertTrue(dao.isSaved("v1").first())
        // Both rows are expected in this order, v1 with its replaced values and larger last field
        // ahead of v2.
        assertEquals(listOf(SavedVideoEntity("v1", "new", "t", "up", 10, 3), SavedVideoEntity("v2", "two", null, "up", 5, 2)),
            dao.observe().first())
        dao.delete(listOf("v1", "v2"))
        assertFalse(dao.isSaved("v1").first())
        assertTrue(dao.observe().first().isEmpty())
    }

    @Test
    fun localPlaylists() = runBlocking {
        val dao = db.localPlaylistDao()
        val p = dao.insertPlaylist(LocalPlaylistEntity(name = "Mix", isMusic = true, createdAt = 1))
        val q = dao.insertPlaylist(LocalPlaylistEntity(name = "Other", isMusic = false, createdAt = 2, source = "s"))
        // Playlists must list newest createdAt first.
        assertEquals(listOf("Other", "Mix"), dao.observePlaylists().first().map { it.name })
        dao.rename(p, "Mix2")
        // The arguments are positional: id, name, isMusic, createdAt, and a null source for a
        // playlist inserted without one.
        assertEquals(LocalPlaylistEntity(p, "Mix2", true, 1, null), dao.observePlaylist(p).first())
        // An empty playlist starts at position 0.
        assertEquals(0, dao.nextPosition(p))
        fun item(pl: Long, pos: Int, url: String) = LocalPlaylistItemEntity(
            playlistId = pl, position = pos, url = url, title = url, thumbnail = null, uploader = "u", durationSec = 1, addedAt = 1,
        )
        val i4 = dao.insertItem(item(p, 4, "b"))
        dao.insertItem(item(p, 0, "a"))
        dao.insertItem(item(q, 0, "c"))
        // The next position is the highest position plus one: b sits at 4, so 5, even though a
        // sits at 0.
        assertEquals(5, dao.nextPosition(p))
        // Items must come out by position, so a(0) precedes b(4) despite being inserted later.
        assertEquals(listOf("a", "b"), dao.items(p).map { it.url })
        assertEquals(listOf("a", "b"), dao.observeItems(p).first().map { it.url })
        assertEquals(listOf("a", "b", "c"), dao.observeAllItems().first().map { it.url })
        // contains returns a count: 1 for "a" in p and 0 in q, which never received it.
        assertEquals(1, dao.contains(p, "a"))
        assertEquals(0, dao.contains(q, "a"))
        dao.deleteItem(i4)
        assertEquals(listOf("a"), dao.items(p).map { it.url })
        // The playlist's items are deleted before the playlist itself. Playlist q's item "c" must
        // survive both deletes.
        dao.deleteItemsOf(p)
        dao.deletePlaylist(p)
        assertTrue(dao.items(p).isEmpty())
        assertNull(dao.observePlaylist(p).first())
        assertEquals(listOf("c"), dao.observeAllItems().first().map { it.url })
    }
}
