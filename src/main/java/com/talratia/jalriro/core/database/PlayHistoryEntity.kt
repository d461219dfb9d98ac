package com.talratia.jalriro.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One watched video's resume position plus a snapshot of its display fields.
 */
@Entity(tableName = "play_history", indices = [Index("openedAt")])
data class PlayHistoryEntity(
    @PrimaryKey val itemKey: String,
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val openedAt: Long,
    val thumbnail: String? = null,
    val uploader: String? = null,
)
