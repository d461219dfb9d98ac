/*
 * Drives the data repositories through the program's dataModule (database, settings, extractor and
 * desktop modules included) on a database file under the test data folder, emptied before each
 * test: local playlists, subscriptions, saved videos, search and play history, browser sites and
 * bookmarks, and the library's recycle bin.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.common.DesktopDirs
import com.talratia.jalriro.core.database.JalriRoDatabase
import com.talratia.jalriro.core.model.ContentType
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.DownloadTask
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.SavedVideo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.io.File

/**
 * With the default per-method lifecycle, every test gets its own Koin container and a database
 * file that was just deleted.
 */
class RepositoriesTest {
    private lateinit var koin: Koin

    @BeforeEach
    fun start() {
        // Every file whose name begins with "jalriro.db" is removed, covering the database and any
        // sibling files sharing that prefix. listFiles returns null when the folder doesn't exist,
        // hence the safe call.
        DesktopDirs.data.listFiles { f -> f.name.startsWith("jalriro.db") }?.forEach(File::delete)
        koin = startKoin { modules(dataModule) }.koin
    }

    @AfterEach
    fun stop() {
        // The database is fetched and closed while Koin still runs, since after stopKoin it can no
        // longer be looked up.
        koin.get<JalriRoDatabase>().close()
        stopKoin()
    }

    /**
     * All items share one uploader. Only n changes the URL and title, so each n gives a distinct
     * entry.
     */
    private fun video(n: Int) = MediaItem(url = "http://127.0.0.1/v$n", title = "Video $n", uploader = "Up")

    @Test
    fun `local playlists are created, filled without repeats, renamed and deleted`() = runBlocking {
        val repo = koin.get<LocalPlaylistRepository>()
        // A blank name is accepted here, and the assertion below expects it stored as "My songs".
        val songs = repo.create("  ", isMusic = true)
        val road = repo.create("Road", isMusic = false)
        listOf(video(1), video(2), video(3)).forEach { assertTrue(repo.add(road, it)) }
        // add returns false for a URL already in the playlist, so video 2 is not stored twice and
        // the count stays at 3.
        assertFalse(repo.add(road, video(2)))
        // The rename is expected to be stored trimmed, as "Trip".
        repo.rename(road, " Trip ")
        val all = repo.playlists.first().associateBy { it.id }
        assertEquals("My songs", all.getValue(songs).name)
        assertEquals("Trip" to 3, all.getValue(road).let { it.name to it.count })
        assertEquals(listOf("Video 1", "Video 2", "Video 3"), repo.entries(road).first().map { it.item.title })
        repo.delete(road)
        assertNull(repo.playlist(road).first())
        assertEquals(listOf(songs), repo.playlists.first().map { it.id })
    }

    @Test
    fun `a channel subscribed under two urls is kept once and unsubscribed at once`() = runBlocking {
        val repo = koin.get<SubscriptionRepository>()
        // The second subscription differs only in URL, title case and a trailing space. The
        // repository must keep a single entry, and it keeps the later URL "/c/1".
        repo.subscribe(MediaItem(url = "http://127.0.0.1/c/one", title = "Chan", kind = ItemKind.CHANNEL))
        repo.subscribe(MediaItem(url = "http://127.0.0.1/c/1", title = "chan ", kind = ItemKind.CHANNEL))
        assertEquals(listOf("http://127.0.0.1/c/1"), repo.subscriptions.first().map { it.url })
        assertTrue(repo.isSubscribed("http://127.0.0.1/c/1").first())
        repo.unsubscribe("http://127.0.0.1/c/1")
        // all() is a one-shot suspend read, unlike the subscriptions flow.
        assertTrue(repo.all().isEmpty())
    }

    @Test
    fun `saved videos are listed and removed`() = runBlocking {
        val repo = koin.get<SavedVideosRepository>()
        repo.save(SavedVideo("http://127.0.0.1/v1", "One", null, "Up", 60, 1))
        assertTrue(repo.isSaved("http://127.0.0.1/v1").first())
        assertEquals(listOf("One"), repo.saved.first().map { it.title })
        repo.remove(listOf("http://127.0.0.1/v1"))
        assertFalse(repo.isSaved("http://127.0.0.1/v1").first())
    }

    @Test
    fun `search history keeps the last 20 trimmed queries`() = runBlocking {
        val repo = koin.get<SearchHistoryRepository>()
        // This adds q0 to q24. The blank query that follows must be ignored, and " cats " must be
        // stored trimmed, leaving exactly 20 recent queries.
        repeat(25) { repo.add("q$it") }
        repo.add("   ")
        repo.add(" cats ")
        val recent = repo.recent.first()
        assertEquals(20, recent.size)
        assertTrue("cats" in recent && "   " !in recent)
        repo.clear()
        assertTrue(repo.recent.first().isEmpty())
    }

    @Test
    fun `play history keeps stored title and duration when a save lacks them`() = runBlocking {
        val repo = koin.get<PlaybackHistoryRepository>()
        val key = "http://127.0.0.1/watch?v=abc"
        repo.save(key, "Title", 1_000, 5_000, opened = true, thumbnail = "t.jpg")
        // This save has an empty title and a duration of 0. Only the position may change: title,
        // duration 5000 and thumbnail keep their stored values.
        repo.save(key, "", 2_000, 0)
        val e = repo.entries.first().single()
        assertEquals(listOf("Title", 2_000L, 5_000L, "t.jpg"), listOf(e.title, e.positionMs, e.durationMs, e.thumbnail))
        repo.remove(listOf(key))
        assertTrue(repo.all().isEmpty())
    }

    @Test
    fun `browser seeds its sites, drops a removed user site and toggles bookmarks`() = runBlocking {
        val repo = koin.get<BrowserRepository>()
        // A fresh database must list exactly the DEFAULT_SITES names, in their order.
        assertEquals(BrowserRepositoryImpl.DEFAULT_SITES.map { it.name }, repo.sites.first().map { it.name })
        repo.addSite("Mine", "http://127.0.0.1/")
        val mine = repo.sites.first().single { it.name == "Mine" }
        repo.deleteSites(listOf(mine.id))
        assertEquals(BrowserRepositoryImpl.DEFAULT_SITES.size, repo.sites.first().size)
        // With a blank title the bookmark's title falls back to its URL.
        repo.toggleBookmark("", "http://127.0.0.1/a")
        assertEquals("http://127.0.0.1/a", repo.bookmarks.first().single().title)
        // A second toggle on the same URL removes the bookmark, even though the title given
        // differs.
        repo.toggleBookmark("A", "http://127.0.0.1/a")
        assertFalse(repo.isBookmarked("http://127.0.0.1/a").first())
    }

    /**
     * deletedAt 0 leaves the task in downloads. A non-zero time puts it in the trash, as the purge
     * test relies on.
     */
    private fun task(file: File, deletedAt: Long = 0) = DownloadTask(
        title = file.nameWithoutExtension, pageUrl = null, sourceHost = null, thumbnail = null,
        url = "http://127.0.0.1/${file.name}", audioUrl = null, filePath = file.absolutePath,
        mimeType = "video/mp4", type = ContentType.VIDEO, quality = "720p",
        status = DownloadStatus.COMPLETED, deletedAt = deletedAt,
    )

    @Test
    fun `library moves to the recycle bin and restores`(@TempDir dir: File) = runBlocking {
        val repo = koin.get<LibraryRepository>()
        // The file is written so that it exists on disk under the temporary folder.
        val id = repo.addLocalFile(task(File(dir, "a.mp4").apply { writeText("x") }))
        repo.moveToTrash(listOf(id))
        assertTrue(repo.downloads.first().isEmpty())
        assertEquals(listOf(id), repo.trash.first().map { it.id })
        repo.restore(listOf(id))
        assertEquals(listOf(id), repo.downloads.first().map { it.id })
        assertTrue(repo.trash.first().isEmpty())
    }

    @Test
    fun `purging deletes files trashed over 30 days ago into the deleted history`(@TempDir dir: File) = runBlocking {
        val repo = koin.get<LibraryRepository>()
        val old = File(dir, "old.mp4").apply { writeText("x") }
        val recent = File(dir, "new.mp4").apply { writeText("x") }
        val day = 86_400_000L
        // This file was trashed 31 days ago, past the 30-day limit. The second file, trashed one
        // day ago, is within it.
        repo.addLocalFile(task(old, System.currentTimeMillis() - 31 * day))
        repo.addLocalFile(task(recent, System.currentTimeMillis() - day))
        repo.purgeExpiredTrash()
        assertFalse(old.exists())
        assertTrue(recent.exists())
        assertEquals(listOf("new"), repo.trash.first().map { it.title })
        // Only the purged file moves to the deleted history, recorded by its download URL.
        assertEquals(listOf("http://127.0.0.1/old.mp4"), repo.deletedHistory.first().map { it.url })
    }
}
