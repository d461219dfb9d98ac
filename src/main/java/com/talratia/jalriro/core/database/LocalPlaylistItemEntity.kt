/*
 * One entry of a device playlist, tied to its playlist by playlistId, which is indexed for
 * per-playlist queries, and ordered by position within it.
 */
package com.talratia.jalriro.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "local_playlist_items", indices = [Index("playlistId")])
data class LocalPlaylistItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val position: Int,
    val url: String,
    val title: String,
    val thumbnail: String?,
    val uploader: String?,
    val durationSec: Long,
    val addedAt: Long,
)
