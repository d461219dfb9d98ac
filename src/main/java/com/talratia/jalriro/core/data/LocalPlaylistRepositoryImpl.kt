/*
 * Keeps user playlists and their items in the local database and exposes them as flows of domain
 * models. Reads combine the playlist rows with their item rows. Items are grouped by playlist id,
 * so each model gets an item count and up to four thumbnails. Writes go straight to the DAO.
 * Importing first pages through a remote playlist, then creates a local playlist and adds each
 * video through add, which skips urls already present.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.LocalPlaylistDao
import com.talratia.jalriro.core.database.LocalPlaylistEntity
import com.talratia.jalriro.core.database.LocalPlaylistItemEntity
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.LocalPlaylist
import com.talratia.jalriro.core.model.LocalPlaylistEntry
import com.talratia.jalriro.core.model.MediaItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * [LocalPlaylistRepository] backed by [LocalPlaylistDao]. [playlists] / [entries] re-emit whenever the
 * stored data changes. Importing a playlist link fetches it via [MediaRepository.playlist] and walks its pages.
 */
class LocalPlaylistRepositoryImpl(
    private val dao: LocalPlaylistDao,
    private val media: MediaRepository,
) : LocalPlaylistRepository {

    /**
     * Emits again whenever either the playlist stream or the item stream emits. A playlist with no
     * item rows gets an empty list, so its itemCount is 0.
     */
    override val playlists: Flow<List<LocalPlaylist>> =
        combine(dao.observePlaylists(), dao.observeAllItems()) { lists, items ->
            val byPlaylist = items.groupBy { it.playlistId }
            lists.map { it.asModel(byPlaylist[it.id].orEmpty()) }
        }

    /**
     * Emits null while the playlist row is absent, even if item rows for that id still exist.
     */
    override fun playlist(id: Long): Flow<LocalPlaylist?> =
        combine(dao.observePlaylist(id), dao.observeItems(id)) { playlist, items ->
            playlist?.asModel(items)
        }

    override fun entries(id: Long): Flow<List<LocalPlaylistEntry>> =
        dao.observeItems(id).map { rows ->
            rows.map {
                // A stored null uploader becomes an empty string here, the reverse of add, which
                // stores a blank uploader as null.
                LocalPlaylistEntry(
                    id = it.id,
                    item = MediaItem(
                        url = it.url,
                        title = it.title,
                        thumbnail = it.thumbnail,
                        uploader = it.uploader.orEmpty(),
                        durationSec = it.durationSec,
                    ),
                )
            }
        }

    override suspend fun create(name: String, isMusic: Boolean, source: String?): Long {
        val trimmed = name.trim()
        // A blank or whitespace-only name falls back to a default picked by isMusic. Any other
        // name is stored trimmed.
        return dao.insertPlaylist(
            LocalPlaylistEntity(
                name = if (trimmed.isBlank()) (if (isMusic) "My songs" else "My videos") else trimmed,
                isMusic = isMusic,
                createdAt = System.currentTimeMillis(),
                source = source,
            ),
        )
    }

    override suspend fun rename(id: Long, name: String) {
        // A blank name is ignored and the old name is kept.
        if (name.isNotBlank()) dao.rename(id, name.trim())
    }

    override suspend fun delete(id: Long) {
        // Items are deleted before the playlist row, so no item rows are left for a removed
        // playlist.
        dao.deleteItemsOf(id)
        dao.deletePlaylist(id)
    }

    override suspend fun add(id: Long, item: MediaItem): Boolean {
        // Duplicates are checked by url within this playlist only. On a match nothing is written
        // and false is returned.
        if (dao.contains(id, item.url) > 0) return false
        val position = dao.nextPosition(id)
        dao.insertItem(
            LocalPlaylistItemEntity(
                playlistId = id,
                position = position,
                url = item.url,
                title = item.title,
                thumbnail = item.thumbnail,
                uploader = item.uploader.ifBlank { null },
                durationSec = item.durationSec,
                addedAt = System.currentTimeMillis(),
            ),
        )
        return true
    }

    override suspend fun remove(entryId: Long) = dao.deleteItem(entryId)

    override suspend fun import(url: String, isMusic: Boolean, limit: Int): Long {
        if (media.linkKind(url) != ItemKind.PLAYLIST) {
            throw IllegalArgumentException("That link isn't a playlist")
        }
        // Fetch the first page, then keep paging until the source runs out, a page is empty or we hit the cap.
        var page = media.playlist(url)
        val collected = page.videos.items.toMutableList()
        var cursor = page.videos.nextPage
        // The cap is checked only before each fetch, so collected can overshoot it. For example,
        // limit 100 with 60-item pages fetches two pages and holds 120 items, which are cut down
        // later.
        while (cursor != null && collected.size < limit) {
            val next = media.playlist(url, cursor)
            if (next.videos.items.isEmpty()) break
            collected += next.videos.items
            cursor = next.videos.nextPage
        }
        // The name is taken from the first page only.
        val name = page.item.title.ifBlank { "Imported playlist" }
        val id = create(name, isMusic, source = url)
        // Non-video entries are dropped before take(limit), so fewer than limit items may be
        // added. Repeated urls are skipped by add. The playlist is still created when no videos
        // remain.
        collected.filter { it.kind == ItemKind.VIDEO }.take(limit).forEach { add(id, it) }
        return id
    }

    /**
     * Thumbnails are the first four non-null ones, in the order the item rows arrive.
     */
    private fun LocalPlaylistEntity.asModel(items: List<LocalPlaylistItemEntity>): LocalPlaylist =
        LocalPlaylist(
            id = id,
            name = name,
            isMusic = isMusic,
            count = items.size,
            covers = items.mapNotNull { it.thumbnail }.take(4),
            source = source,
            createdAt = createdAt,
        )
}
