package com.talratia.jalriro.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A playlist stored on the device; its items live in [LocalPlaylistItemEntity].
 */
@Entity(tableName = "local_playlists")
data class LocalPlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** true → music playlist; false → ordinary playlist. */
    val isMusic: Boolean,
    val createdAt: Long,
    /** Where the playlist came from; null when it has no origin. */
    val source: String? = null,
)
