/*
 * Declares the contract for locally stored playlists: reads are exposed as flows keyed by playlist
 * id, and every change (create, rename, delete, adding or removing entries, importing from a URL)
 * is a suspending call.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.LocalPlaylist
import com.talratia.jalriro.core.model.LocalPlaylistEntry
import com.talratia.jalriro.core.model.MediaItem

import kotlinx.coroutines.flow.Flow

interface LocalPlaylistRepository {
    val playlists: Flow<List<LocalPlaylist>>
    fun playlist(id: Long): Flow<LocalPlaylist?>
    fun entries(id: Long): Flow<List<LocalPlaylistEntry>>
    /**
     * source is optional and defaults to null; the Long result is returned to the caller.
     */
    suspend fun create(name: String, isMusic: Boolean, source: String? = null): Long
    suspend fun rename(id: Long, name: String)
    suspend fun delete(id: Long)
    suspend fun add(id: Long, item: MediaItem): Boolean
    suspend fun remove(entryId: Long)

    /**
     * When the caller gives no limit, it defaults to 500.
     */
    suspend fun import(url: String, isMusic: Boolean, limit: Int = 500): Long
}
