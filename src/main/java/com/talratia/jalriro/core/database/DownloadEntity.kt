/*
 * Defines the Room row for one download in the downloads table. It holds the video and optional
 * audio URLs, the target file path, and byte progress tracked separately for video and audio. It
 * also holds status and error text, and the timestamps, vault flag and playback position. Clip
 * bounds, extract-audio, scheduled start and Wi-Fi-only options are stored alongside them.
 */
package com.talratia.jalriro.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.talratia.jalriro.core.model.ContentType
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.StreamProtocol

/**
 * Indexes on status and deletedAt let queries that filter on either column avoid a full table
 * scan.
 */
@Entity(
    tableName = "downloads",
    indices = [Index("status"), Index("deletedAt")],
)
/**
 * An id of 0 makes Room generate the key on insert. Columns marked with defaultValue also get that
 * value as an SQL default, so a row written without them matches the Kotlin constructor defaults.
 */
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val pageUrl: String?,
    val sourceHost: String?,
    val thumbnail: String?,
    val url: String,
    val audioUrl: String?,
    val filePath: String,
    val mimeType: String,
    val type: ContentType,
    val quality: String?,
    val totalBytes: Long,
    val downloadedBytes: Long,
    val audioTotalBytes: Long,
    val audioDownloadedBytes: Long,
    val status: DownloadStatus,
    val error: String?,
    val durationSec: Long,
    val createdAt: Long,
    val completedAt: Long,
    val inVault: Boolean,
    val deletedAt: Long,
    val lastPlayedPositionMs: Long,
    val headers: String? = null,
    @ColumnInfo(defaultValue = "HTTP") val protocol: StreamProtocol = StreamProtocol.HTTP,
    // Extract audio instead of keeping the video.
    @ColumnInfo(defaultValue = "0") val extractAudio: Boolean = false,
    // Clip bounds in milliseconds.
    @ColumnInfo(defaultValue = "0") val clipStartMs: Long = 0L,
    @ColumnInfo(defaultValue = "0") val clipEndMs: Long = 0L,
    // Slide-image URLs for non-video media.
    val slideImages: String? = null,
    // Scheduled start timestamp; 0 = no delay.
    @ColumnInfo(defaultValue = "0") val startAfter: Long = 0L,
    // Only download on Wi-Fi.
    @ColumnInfo(defaultValue = "0") val wifiOnly: Boolean = false,
)
