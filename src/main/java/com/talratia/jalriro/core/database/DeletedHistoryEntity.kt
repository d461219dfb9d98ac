/*
 * Room entity for the deleted_history table: one row per removed item, keeping its URLs, media
 * details and deletion time.
 */
package com.talratia.jalriro.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index speeds up ordering and filtering by deletedAt.
 */
@Entity(tableName = "deleted_history", indices = [Index("deletedAt")])
data class DeletedHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val pageUrl: String?,
    val url: String,
    val thumbnail: String?,
    val mimeType: String,
    val quality: String?,
    val sizeBytes: Long,
    val durationSec: Long,
    val deletedAt: Long,
)
