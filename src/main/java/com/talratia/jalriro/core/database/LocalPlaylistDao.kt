/*
 * Room access for device playlists and their items, stored in two tables linked by playlistId. The
 * observe methods return Flows that emit again whenever those tables change, and item lists come
 * sorted by position. No foreign key is declared, so deleting a playlist leaves its items behind
 * unless deleteItemsOf is also called.
 */
package com.talratia.jalriro.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalPlaylistDao {
    @Query("SELECT * FROM local_playlists ORDER BY createdAt DESC")
    fun observePlaylists(): Flow<List<LocalPlaylistEntity>>

    @Query("SELECT * FROM local_playlists WHERE id = :id")
    fun observePlaylist(id: Long): Flow<LocalPlaylistEntity?>

    @Query("SELECT * FROM local_playlist_items WHERE playlistId = :id ORDER BY position")
    fun observeItems(id: Long): Flow<List<LocalPlaylistItemEntity>>

    @Query("SELECT * FROM local_playlist_items ORDER BY playlistId, position")
    fun observeAllItems(): Flow<List<LocalPlaylistItemEntity>>

    @Query("SELECT * FROM local_playlist_items WHERE playlistId = :id ORDER BY position")
    suspend fun items(id: Long): List<LocalPlaylistItemEntity>

    /**
     * Returns the row id generated for the new playlist.
     */
    @Insert
    suspend fun insertPlaylist(p: LocalPlaylistEntity): Long

    @Query("UPDATE local_playlists SET name = :name WHERE id = :id")
    suspend fun rename(id: Long, name: String)

    @Query("DELETE FROM local_playlists WHERE id = :id")
    suspend fun deletePlaylist(id: Long)

    @Query("DELETE FROM local_playlist_items WHERE playlistId = :id")
    suspend fun deleteItemsOf(id: Long)

    @Insert
    suspend fun insertItem(item: LocalPlaylistItemEntity): Long

    @Query("DELETE FROM local_playlist_items WHERE id = :itemId")
    suspend fun deleteItem(itemId: Long)

    /**
     * Gives the slot after the highest position: positions 0, 1 and 4 give 5, and an empty
     * playlist gives 0 because MAX is null there and COALESCE turns it into -1.
     */
    @Query("SELECT COALESCE(MAX(position), -1) + 1 FROM local_playlist_items WHERE playlistId = :id")
    suspend fun nextPosition(id: Long): Int

    /**
     * Any count above zero means the url is already in the playlist; the schema itself allows
     * duplicates.
     */
    @Query("SELECT COUNT(*) FROM local_playlist_items WHERE playlistId = :id AND url = :url")
    suspend fun contains(id: Long, url: String): Int
}
