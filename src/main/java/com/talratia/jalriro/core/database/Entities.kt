/*
 * Converts between Room entity rows and core model objects, one extension function per table, so
 * DAO results reach the rest of the app as models and some models can be written back as rows.
 * Most arguments are passed by position, so each call depends on the parameter order of the target
 * constructor and breaks silently if two same-typed parameters are reordered.
 */
package com.talratia.jalriro.core.database

import com.talratia.jalriro.core.model.Bookmark
import com.talratia.jalriro.core.model.DeletedDownload
import com.talratia.jalriro.core.model.DownloadTask
import com.talratia.jalriro.core.model.HistoryEntry
import com.talratia.jalriro.core.model.PlayHistoryEntry
import com.talratia.jalriro.core.model.SavedVideo
import com.talratia.jalriro.core.model.Site

/**
 * Builds a task from a stored download row; the headers column is not carried over, and the
 * trailing fields are passed by name.
 */
fun DownloadEntity.asModel() = DownloadTask(
    id, title, pageUrl, sourceHost, thumbnail, url, audioUrl, filePath, mimeType,
    type, quality, totalBytes, downloadedBytes, audioTotalBytes, audioDownloadedBytes,
    status, error, durationSec, createdAt, completedAt, inVault, deletedAt, lastPlayedPositionMs,
    protocol = protocol,
    clipStartMs = clipStartMs, clipEndMs = clipEndMs, startAfter = startAfter, wifiOnly = wifiOnly
)

/**
 * Headers are not passed on from the task, so the caller supplies them; keeping the default stores
 * null in the headers column.
 */
fun DownloadTask.asEntity(headers: String? = null) = DownloadEntity(
    id, title, pageUrl, sourceHost, thumbnail, url, audioUrl, filePath, mimeType,
    type, quality, totalBytes, downloadedBytes, audioTotalBytes, audioDownloadedBytes,
    status, error, durationSec, createdAt, completedAt, inVault, deletedAt, lastPlayedPositionMs,
    headers = headers, protocol = protocol,
    clipStartMs = clipStartMs, clipEndMs = clipEndMs, startAfter = startAfter, wifiOnly = wifiOnly
)

fun SiteEntity.asModel() = Site(id, name, url, builtIn, position)

fun HistoryEntity.asModel() = HistoryEntry(id, title, url, visitedAt)

fun BookmarkEntity.asModel() = Bookmark(id, title, url, createdAt)

fun DeletedHistoryEntity.asModel() = DeletedDownload(
    id, title, pageUrl, url, thumbnail, mimeType, quality, sizeBytes, durationSec, deletedAt
)

fun PlayHistoryEntity.asModel() = PlayHistoryEntry(
    itemKey, title, positionMs, durationMs, openedAt, thumbnail, uploader
)

fun SavedVideoEntity.asModel() = SavedVideo(
    url, title, thumbnail, uploader, durationSec, savedAt
)

/**
 * In this file only saved videos and downloads convert back into rows.
 */
fun SavedVideo.asEntity() = SavedVideoEntity(
    url, title, thumbnail, uploader, durationSec, savedAt
)
