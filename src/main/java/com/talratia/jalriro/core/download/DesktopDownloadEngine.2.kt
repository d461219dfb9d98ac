/*
 * Queues a download by choosing a target file that no other download uses and inserting a QUEUED
 * row into the download table. Settings choose the directory, the request fields shape the file
 * name, and the DAO both checks which paths are taken and stores the row. All of this runs inside
 * one mutex, so concurrent enqueues run one after another. After the insert, reschedule() is
 * called and the new row id is returned.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.common.Branding
import com.talratia.jalriro.core.common.DesktopDirs
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.database.DownloadDao
import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.model.ContentType
import com.talratia.jalriro.core.model.DownloadRequest
import com.talratia.jalriro.core.model.DownloadStatus
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class DesktopDownloadEngine(
    private val dao: DownloadDao,
    private val settings: SettingsRepository,
) : DownloadManager {
    /**
     * Held for the whole name search and insert, so another enqueue can't claim the same path
     * between the check and the insert.
     */
    private val nameLock = Mutex()

    /**
     * Queue a download; returns its row id.
     */
    override suspend fun enqueue(request: DownloadRequest): Long {
        // Filename reserve + insert is atomic under nameLock so two requests never pick the
        // same name and overwrite each other.
        return nameLock.withLock {
            val s = settings.current()
            // A blank configured directory falls back to settings.defaultDownloadDir.
            val dir = s.downloadDir.ifBlank { settings.defaultDownloadDir }
            val dirFile = File(dir).apply { mkdirs() }
            // If the chosen directory still isn't writable after mkdirs, DesktopDirs.downloads is
            // used instead.
            val dirW = if (dirFile.canWrite()) dirFile else DesktopDirs.downloads.apply { mkdirs() }
            // An optional folder name is passed through safeFileName; if the result is blank,
            // files go straight into dirW.
            val base = (request.folder?.let { Urls.safeFileName(it) }?.takeIf { it.isNotBlank() })
                ?.let { File(dirW, it).apply { mkdirs() } } ?: dirW
            // Example: if safeFileName leaves the title "Clip" unchanged and quality is "720p",
            // the base name is "Clip(720p)".
            val name0 = Urls.safeFileName(request.title) + (request.quality?.let { "($it)" }.orEmpty())
            var idx = 1
            var f = File(base, "${Branding.fileName(name0)}.${request.ext}")
            // Unique by filesystem and by the download table: a row still owns its target path
            // even when the file is not on disk.
            while (f.exists() || dao.countWithPath(f.absolutePath) > 0) {
                // Suffixes start at 1 and count up, giving "Clip(720p) (1)", then "(2)", until
                // neither the disk nor a row holds the path.
                f = File(base, "${Branding.fileName(name0 + " ($idx)")}.${request.ext}"); idx++
            }
            val entity = DownloadEntity(
                title = request.title, webpageUrl = request.pageUrl, pageHost = Urls.host(request.pageUrl ?: request.url),
                thumbnailUrl = request.thumbnail, mediaUrl = request.url, audioUrl = request.audioUrl,
                localPath = f.absolutePath, mimeType = request.mimeType, contentType = ContentType.fromMime(request.mimeType),
                quality = request.quality,
                totalBytes = request.sizeBytes,
                audioTotalBytes = if (request.audioUrl != null) request.audioSizeBytes else -1L,
                status = DownloadStatus.QUEUED,
                durationSec = request.durationSec, createdAt = System.currentTimeMillis(),
                requestHeaders = request.headers.takeIf { it.isNotEmpty() }
                    ?.let { h -> JsonObject(h.mapValues { JsonPrimitive(it.value) }).toString() },
                protocol = request.protocol, extractAudio = request.extractAudio,
                clipStartMs = request.clipStartMs, clipEndMs = request.clipEndMs,
                images = request.images.takeIf { it.isNotEmpty() }
                    ?.let { images -> JsonArray(images.map { JsonPrimitive(it) }).toString() },
                startAfter = request.startAfter, wifiOnly = request.wifiOnly,
            )
            // reschedule() runs while nameLock is still held, and then the inserted row id is
            // returned.
            dao.insert(entity).also { reschedule() }
        }
    }

}
