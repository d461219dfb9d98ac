/*
 * Exposes saved sites, history and bookmarks from three DAOs as flows of model objects, and writes
 * changes straight back through the same DAOs. The sites flow repairs or seeds the site table
 * every time it is collected, before its first emission, so a list shown to the user already holds
 * the defaults. The one-time Bilibili step depends on the shared flag store, so it runs once
 * across all collections and restarts.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.BookmarkDao
import com.talratia.jalriro.core.database.BookmarkEntity
import com.talratia.jalriro.core.database.HistoryDao
import com.talratia.jalriro.core.database.HistoryEntity
import com.talratia.jalriro.core.database.SiteDao
import com.talratia.jalriro.core.database.SiteEntity
import com.talratia.jalriro.core.database.asModel
import com.talratia.jalriro.core.model.Bookmark
import com.talratia.jalriro.core.model.HistoryEntry
import com.talratia.jalriro.core.model.Site
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

class BrowserRepositoryImpl(
    private val siteDao: SiteDao,
    private val historyDao: HistoryDao,
    private val bookmarkDao: BookmarkDao,
    /** Flags for one-time steps such as the Bilibili tile check. */
    private val flags: OneTimeFlags,
) : BrowserRepository {

    override val sites: Flow<List<Site>> =
        siteDao.observe()
            .onStart {
                // An empty table gets the whole DEFAULT_SITES list, which already includes YouTube
                // and Bilibili, so the later branches find matches and add nothing.
                if (siteDao.count() == 0) {
                    siteDao.insertAll(DEFAULT_SITES)
                } else if (siteDao.countUrlOrName(YOUTUBE_URL, YOUTUBE_WEB) == 0) {
                    // Existing sites without the YouTube entry: rename the mobile-web
                    // row and add YouTube as the playback entry.
                    siteDao.renameBuiltIn(YOUTUBE_WEB_URL, YOUTUBE_WEB)
                    // first never throws here, because DEFAULT_SITES always holds a row with
                    // YOUTUBE_URL.
                    siteDao.insert(DEFAULT_SITES.first { it.url == YOUTUBE_URL })
                }
                // Bilibili: insert it for existing installs exactly once
                // (so a user who deletes it is never re-given it).
                if (!flags.isSet(SITE_BILIBILI)) {
                    // Both counts read the table after the steps above. A fresh table that was
                    // just seeded already matches BILIBILI_URL and skips the insert, while an
                    // older table without Bilibili gets it.
                    if (siteDao.countUrlOrName(BILIBILI_URL, BILIBILI_NAME) == 0 &&
                        siteDao.count() > 0
                    ) {
                        // As with YouTube, DEFAULT_SITES supplies the row, so its Bilibili entry
                        // must keep BILIBILI_URL.
                        siteDao.insert(DEFAULT_SITES.first { it.url == BILIBILI_URL })
                    }
                    // The flag is set whether or not a row was inserted, so later collections
                    // never repeat the check, even after the user deletes the tile.
                    flags.set(SITE_BILIBILI)
                }
            }
            .map { entities -> entities.map { it.asModel() } }

    override val history: Flow<List<HistoryEntry>> =
        historyDao.observe().map { entities -> entities.map { it.asModel() } }

    override val bookmarks: Flow<List<Bookmark>> =
        bookmarkDao.observe().map { entities -> entities.map { it.asModel() } }

    override fun isBookmarked(url: String): Flow<Boolean> = bookmarkDao.observeIsSaved(url)

    override suspend fun addSite(name: String, url: String) {
        // A position of 100 is above every built-in value (-1 to 9).
        siteDao.insert(SiteEntity(name = name, url = url, builtIn = false, position = 100))
    }

    override suspend fun deleteSites(ids: List<Long>) = siteDao.delete(ids)

    override suspend fun recordVisit(title: String, url: String) {
        // Addresses starting with about: or data: are not recorded.
        if (url.startsWith("about:") || url.startsWith("data:")) return
        // Keep one row per URL: a repeat visit replaces the older row.
        historyDao.deleteUrl(url)
        // A blank title falls back to the URL, so a history row never shows an empty label.
        historyDao.insert(
            HistoryEntity(title = title.ifBlank { url }, url = url, visitedAt = System.currentTimeMillis()),
        )
    }

    override suspend fun deleteHistory(id: Long) = historyDao.delete(id)

    override suspend fun clearHistory() = historyDao.clear()

    override suspend fun toggleBookmark(title: String, url: String) {
        // Reads the saved state once from the observing flow and then flips it. A URL that is
        // saved is removed, and otherwise a new row is added with its title falling back to the
        // URL.
        if (isSaved(url)) {
            bookmarkDao.deleteUrl(url)
        } else {
            bookmarkDao.insert(
                BookmarkEntity(title = title.ifBlank { url }, url = url, createdAt = System.currentTimeMillis()),
            )
        }
    }

    private suspend fun isSaved(url: String): Boolean =
        bookmarkDao.observeIsSaved(url).first()

    override suspend fun removeBookmark(url: String) = bookmarkDao.deleteUrl(url)

    companion object {
        // These two custom-scheme addresses name entries that are not web pages, and they are
        // public so other code can match on them.
        const val YOUTUBE_URL = "jalriro://youtube"
        private const val YOUTUBE_WEB_URL = "https://m.youtube.com/"
        private const val YOUTUBE_WEB = "YouTube Web"

        const val STATUS_SAVER_URL = "jalriro://status-saver"

        /** Flag set once the Bilibili tile check has run. */
        private const val SITE_BILIBILI = "site_bilibili"
        private const val BILIBILI_URL = "https://m.bilibili.com/"
        private const val BILIBILI_NAME = "Bilibili"

        // Seeds an empty table and supplies the single rows added for YouTube and Bilibili. Order
        // follows position, with YouTube at -1 ahead of the rest.
        val DEFAULT_SITES = listOf(
            SiteEntity(name = "YouTube", url = YOUTUBE_URL, builtIn = true, position = -1),
            SiteEntity(name = YOUTUBE_WEB, url = YOUTUBE_WEB_URL, builtIn = true, position = 0),
            SiteEntity(name = "Instagram", url = "https://www.instagram.com/", builtIn = true, position = 1),
            SiteEntity(name = "Facebook", url = "https://m.facebook.com/", builtIn = true, position = 2),
            SiteEntity(name = "TikTok", url = "https://www.tiktok.com/", builtIn = true, position = 3),
            SiteEntity(name = "Status Saver", url = STATUS_SAVER_URL, builtIn = true, position = 4),
            SiteEntity(name = "Twitter/X", url = "https://x.com/", builtIn = true, position = 5),
            SiteEntity(name = "Dailymotion", url = "https://www.dailymotion.com/", builtIn = true, position = 6),
            SiteEntity(name = "Vimeo", url = "https://vimeo.com/", builtIn = true, position = 7),
            SiteEntity(name = "SoundCloud", url = "https://m.soundcloud.com/", builtIn = true, position = 8),
            SiteEntity(name = BILIBILI_NAME, url = BILIBILI_URL, builtIn = true, position = 9),
        )
    }
}
