package com.talratia.jalriro.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A manually saved ("favorite") video, with a snapshot of its display metadata
 * captured at save-time.
 */
@Entity(tableName = "saved_videos", indices = [Index("savedAt")])
data class SavedVideoEntity(
    @PrimaryKey val url: String,
    val title: String,
    val thumbnail: String?,
    val uploader: String,
    val durationSec: Long,
    val savedAt: Long,
)
