/*
 * Runs one queued download on desktop from its stored row to a finished file. runTask picks one of
 * three fetch paths (clip, HLS or plain HTTP), then moves the row to MERGING, calls finish and
 * publish, may save YouTube captions, and writes the COMPLETED row. DownloadDao is the shared
 * state: the row is re-read after each long step so later writes start from fresh values. Any
 * failure other than cancellation ends as a FAILED row carrying friendlyError's message.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.common.DesktopDirs
import com.talratia.jalriro.core.common.MediaProbe
import com.talratia.jalriro.core.common.PartFiles
import com.talratia.jalriro.core.common.QtLog
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.database.DownloadDao
import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.StreamProtocol
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient

/**
 * Engine backed by the download table, user settings and a shared OkHttpClient, implementing
 * DownloadManager.
 */
class DesktopDownloadEngine(
    private val dao: DownloadDao,
    private val settings: SettingsRepository,
    private val http: OkHttpClient
) : DownloadManager {

    // Runs a queued download: fetches the media, finishes and publishes it, optionally
    // saves captions, then records completion, or marks the task failed on error.
    private suspend fun runTask(id: Long) {
        // A missing row ends the task quietly, with no status written.
        val e0 = dao.get(id) ?: return
        try {
            // The parent folders are created before any fetch so later steps can write next to the
            // target; the mkdirs result is not checked.
            val target = File(e0.filePath).also { it.parentFile?.mkdirs() }
            if (e0.slideImages != null) {
                // Thrown inside the try, so it surfaces as a FAILED row with friendlyError's text
                // rather than escaping.
                throw IOException("Photo posts with music can't be saved on desktop yet")
            }

            when {
                // Clip a time range.
                e0.clipEndMs > e0.clipStartMs -> {
                    // The clip check comes before the protocol check, so a range such as
                    // clipStartMs 0 and clipEndMs 30000 takes this path even for an HLS stream.
                    // Equal or reversed bounds fall through to the next branches.
                    val clipped = clip(e0)
                    dao.updateStatus(id, DownloadStatus.MERGING)
                    // Re-read after the status change so finish sees the row as it is now, not the
                    // snapshot e0. If the row was removed meanwhile, the task stops here.
                    val e = dao.get(id) ?: return
                    val done = finish(e, clipped, target)
                    val saved = publish(done, target)

                    // Save captions for YouTube video saves when the setting is on.
                    if (!e0.extractAudio && e0.mimeType.startsWith("video/") &&
                        saved.extension in setOf("mp4", "webm", "mkv") &&
                        e0.clipEndMs <= e0.clipStartMs
                    ) {
                        // The local name hides the property, which is why the property is reached
                        // through this. Settings are read at completion time, not when the task
                        // was queued.
                        val settings = this.settings.current()
                        if (settings.saveSubtitles) {
                            // Captions are saved only when a page URL exists and
                            // Urls.youtubeVideoId finds an ID in it.
                            e0.pageUrl?.takeIf { Urls.youtubeVideoId(it) != null }
                                ?.let { saveCaptions(it, saved) }
                        }
                    }

                    // Fresh copy so the final write does not put back values that were stale
                    // before finish and publish.
                    val e2 = dao.get(id) ?: return
                    // Both byte counts are set to the saved file's length so progress reads
                    // complete. filePath becomes the path publish returned. A probed duration of 0
                    // or less keeps the stored durationSec.
                    dao.update(
                        e2.copy(
                            filePath = saved.absolutePath,
                            totalBytes = saved.length(),
                            downloadedBytes = saved.length(),
                            etaSec = -1L,
                            speedBytesPerSec = 0L,
                            status = DownloadStatus.COMPLETED,
                            errorMessage = null,
                            durationSec = MediaProbe.durationSec(saved.absolutePath)
                                .takeIf { it > 0 } ?: e0.durationSec,
                            updatedAt = System.currentTimeMillis(),
                        ),
                    )
                    // Leftover part files are looked up by the original path and id, and only
                    // after the COMPLETED row is written.
                    PartFiles.delete(e0.filePath, id, DesktopDirs.parts)
                }

                // HLS stream.
                e0.protocol == StreamProtocol.HLS -> {
                    // The HLS path follows the same MERGING, finish, publish and record steps as
                    // the clip path.
                    val done = hls(e0)
                    dao.updateStatus(id, DownloadStatus.MERGING)
                    val e = dao.get(id) ?: return
                    val finished = finish(e, done, target)
                    val saved = publish(finished, target)
                    // Save captions for YouTube video saves when the setting is on.
                    if (!e0.extractAudio && e0.mimeType.startsWith("video/") &&
                        saved.extension in setOf("mp4", "webm", "mkv")
                    ) {
                        val settings = this.settings.current()
                        if (settings.saveSubtitles) {
                            e0.pageUrl?.takeIf { Urls.youtubeVideoId(it) != null }
                                ?.let { saveCaptions(it, saved) }
                        }
                    }
                    val e2 = dao.get(id) ?: return
                    dao.update(
                        e2.copy(
                            filePath = saved.absolutePath,
                            totalBytes = saved.length(),
                            downloadedBytes = saved.length(),
                            etaSec = -1L,
                            speedBytesPerSec = 0L,
                            status = DownloadStatus.COMPLETED,
                            errorMessage = null,
                            durationSec = MediaProbe.durationSec(saved.absolutePath).takeIf { it > 0 }
                                ?: e0.durationSec,
                            updatedAt = System.currentTimeMillis(),
                        ),
                    )
                    PartFiles.delete(e0.filePath, id, DesktopDirs.parts)
                }

                // Plain HTTP download.
                else -> {
                    // The plain path passes http's raw result through the same finishing steps.
                    val raw = http(e0)
                    dao.updateStatus(id, DownloadStatus.MERGING)
                    val e = dao.get(id) ?: return
                    val finished = finish(e, raw, target)
                    val saved = publish(finished, target)
                    // Save captions for YouTube video saves when the setting is on.
                    if (!e0.extractAudio && e0.mimeType.startsWith("video/") &&
                        saved.extension in setOf("mp4", "webm", "mkv")
                    ) {
                        val settings = this.settings.current()
                        if (settings.saveSubtitles) {
                            e0.pageUrl?.takeIf { Urls.youtubeVideoId(it) != null }
                                ?.let { saveCaptions(it, saved) }
                        }
                    }
                    val e2 = dao.get(id) ?: return
                    dao.update(
                        e2.copy(
                            filePath = saved.absolutePath,
                            totalBytes = saved.length(),
                            downloadedBytes = saved.length(),
                            etaSec = -1L,
                            speedBytesPerSec = 0L,
                            status = DownloadStatus.COMPLETED,
                            errorMessage = null,
                            durationSec = MediaProbe.durationSec(saved.absolutePath).takeIf { it > 0 }
                                ?: e0.durationSec,
                            updatedAt = System.currentTimeMillis(),
                        ),
                    )
                    PartFiles.delete(e0.filePath, id, DesktopDirs.parts)
                }
            }
        } catch (c: CancellationException) {
            // Rethrown so a cancelled coroutine ends without its row being marked FAILED.
            throw c
        } catch (t: Throwable) {
            QtLog.w("DesktopDownloads", "Download $id failed", t)
            // friendlyError turns the Throwable into the stored error message; the full exception
            // goes only to the log.
            dao.updateStatus(id, DownloadStatus.FAILED, friendlyError(t))
        }
    }

}
