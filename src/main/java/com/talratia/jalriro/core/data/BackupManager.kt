/*
 * Turns the app's local data into one backup text and merges such a text back in. export takes a
 * one-time snapshot of each DAO, using first() on the flows, maps the entities to BackupFile rows
 * and hands the whole object to BackupFile.encode. import decodes first and then writes each
 * section in turn. History, saved videos, subscriptions and searches go through the DAOs' upserts.
 * Playlists, playlist items, bookmarks and sites are matched against existing rows, and only
 * missing ones are inserted, so importing the same backup twice does not duplicate them. Settings
 * are applied last, and only when the backup carries any.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.data.BackupFile.BookmarkRow
import com.talratia.jalriro.core.data.BackupFile.HistoryRow
import com.talratia.jalriro.core.data.BackupFile.PlaylistItemRow
import com.talratia.jalriro.core.data.BackupFile.PlaylistRow
import com.talratia.jalriro.core.data.BackupFile.SavedRow
import com.talratia.jalriro.core.data.BackupFile.SearchRow
import com.talratia.jalriro.core.data.BackupFile.SiteRow
import com.talratia.jalriro.core.data.BackupFile.SubscriptionRow
import com.talratia.jalriro.core.database.BookmarkDao
import com.talratia.jalriro.core.database.BookmarkEntity
import com.talratia.jalriro.core.database.LocalPlaylistDao
import com.talratia.jalriro.core.database.LocalPlaylistEntity
import com.talratia.jalriro.core.database.LocalPlaylistItemEntity
import com.talratia.jalriro.core.database.PlayHistoryDao
import com.talratia.jalriro.core.database.PlayHistoryEntity
import com.talratia.jalriro.core.database.SavedVideoDao
import com.talratia.jalriro.core.database.SavedVideoEntity
import com.talratia.jalriro.core.database.SearchHistoryDao
import com.talratia.jalriro.core.database.SearchQueryEntity
import com.talratia.jalriro.core.database.SiteDao
import com.talratia.jalriro.core.database.SiteEntity
import com.talratia.jalriro.core.database.SubscriptionDao
import com.talratia.jalriro.core.database.SubscriptionEntity
import kotlinx.coroutines.flow.first

/**
 * Exports / imports a [BackupFile] of history, saved videos, playlists,
 * subscriptions, bookmarks, custom sites, search history and settings.
 */
class BackupManager(
    private val history: PlayHistoryDao,
    private val saved: SavedVideoDao,
    private val playlists: LocalPlaylistDao,
    private val subscriptions: SubscriptionDao,
    private val bookmarks: BookmarkDao,
    private val sites: SiteDao,
    private val searches: SearchHistoryDao,
    private val settings: SettingsRepository,
) {
    suspend fun export(): String {
        // Items are fetched once and grouped by playlistId, so each playlist below looks up its
        // own list instead of querying again. A playlist with no items falls back to an empty list
        // through orEmpty. Playlist ids themselves are not exported: items are nested under their
        // playlist row.
        val allItems = playlists.observeAllItems().first().groupBy { it.playlistId }
        return BackupFile.encode(
            BackupFile(
                createdAt = System.currentTimeMillis(),
                history = history.all().map {
                    HistoryRow(it.itemKey, it.title, it.positionMs, it.durationMs, it.openedAt, it.thumbnail, it.uploader)
                },
                watchLater = saved.observe().first().map {
                    SavedRow(it.url, it.title, it.thumbnail, it.uploader, it.durationSec, it.savedAt)
                },
                playlists = playlists.observePlaylists().first().map { pl ->
                    PlaylistRow(
                        name = pl.name, isMusic = pl.isMusic, createdAt = pl.createdAt, source = pl.source,
                        items = allItems[pl.id].orEmpty().map {
                            PlaylistItemRow(it.url, it.title, it.thumbnail, it.uploader, it.durationSec)
                        },
                    )
                },
                subscriptions = subscriptions.all().map {
                    SubscriptionRow(it.url, it.name, it.avatar, it.subscribedAt)
                },
                bookmarks = bookmarks.observe().first().map {
                    BookmarkRow(it.title, it.url, it.createdAt)
                },
                // Built-in sites are not exported.
                sites = sites.observe().first().filter { !it.builtIn }.map {
                    SiteRow(it.name, it.url)
                },
                searches = searches.observe().first().map {
                    SearchRow(it.query, it.searchedAt)
                },
                settings = BackupFile.settingsOf(settings.current()),
            ),
        )
    }

    /** Merges [text] into local data; returns the parsed backup. */
    suspend fun `import`(text: String): BackupFile {
        // Decoding happens before any write, so if it throws, local data is left untouched.
        val b = BackupFile.decode(text)

        b.history.forEach {
            history.upsert(PlayHistoryEntity(it.key, it.title, it.positionMs, it.durationMs, it.openedAt, it.thumbnail, it.uploader))
        }
        b.watchLater.forEach {
            saved.upsert(SavedVideoEntity(it.url, it.title, it.thumbnail, it.uploader, it.durationSec, it.savedAt))
        }

        // A single snapshot of local playlists is taken before the loop and used for matching by
        // name.
        val localPlaylists = playlists.observePlaylists().first()
        b.playlists.forEach { pl ->
            val existing = localPlaylists.firstOrNull { it.name == pl.name && it.isMusic == pl.isMusic }
            // A backup playlist is matched to a local one by both name and isMusic. If one
            // matches, its id is reused and items merge into it. Otherwise a new playlist is
            // inserted and its returned id is used for the items.
            val playlistId = existing?.id ?: playlists.insertPlaylist(
                LocalPlaylistEntity(name = pl.name, isMusic = pl.isMusic, createdAt = pl.createdAt, source = pl.source),
            )
            // An item is skipped when its url is already in that playlist. Otherwise nextPosition
            // is read on each insert, so new items follow existing ones in backup order. addedAt
            // is the import time, because the backup rows carry no such field.
            pl.items.forEach { item ->
                if (playlists.contains(playlistId, item.url) == 0) {
                    val position = playlists.nextPosition(playlistId)
                    playlists.insertItem(
                        LocalPlaylistItemEntity(
                            playlistId = playlistId, position = position, url = item.url, title = item.title,
                            thumbnail = item.thumbnail, uploader = item.uploader,
                            durationSec = item.durationSec, addedAt = System.currentTimeMillis(),
                        ),
                    )
                }
            }
        }

        b.subscriptions.forEach {
            subscriptions.upsert(SubscriptionEntity(it.url, it.name, it.avatar, it.subscribedAt))
        }
        // Bookmarks are deduplicated by url only. A saved url keeps its local title and createdAt.
        b.bookmarks.forEach { bk ->
            if (!bookmarks.observeIsSaved(bk.url).first()) {
                bookmarks.insert(BookmarkEntity(title = bk.title, url = bk.url, createdAt = bk.createdAt))
            }
        }
        // A site is skipped when any existing site shares either its url or its name. Imported
        // sites are always stored as not built in, with position 100.
        b.sites.forEach { s ->
            if (sites.countUrlOrName(s.url, s.name) == 0) {
                sites.insert(SiteEntity(name = s.name, url = s.url, builtIn = false, position = 100))
            }
        }
        b.searches.forEach {
            searches.upsert(SearchQueryEntity(query = it.query, searchedAt = it.searchedAt))
        }
        // An empty settings map leaves current settings as they are. Otherwise applySettings
        // combines the backup values with the current ones.
        if (b.settings.isNotEmpty()) {
            settings.update { BackupFile.applySettings(this, b.settings) }
        }
        // The parsed backup is returned so the caller can inspect what was imported.
        return b
    }
}
