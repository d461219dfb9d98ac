/*
 * Recovers and schedules downloads on a coroutine scope that runs on the IO dispatcher. On the
 * first start call, any download still marked running, merging or waiting for network is set back
 * to queued, and then one scheduling pass runs. After that, a loop runs a new pass every 15
 * seconds. The HTTP client, per-id job map, locks and audio codec table are held here for that
 * work.
 *
 * Queues a download by choosing a target file that no other download uses and inserting a QUEUED
 * row into the download table. Settings choose the directory, the request fields shape the file
 * name, and the DAO both checks which paths are taken and stores the row. All of this runs inside
 * one mutex, so concurrent enqueues run one after another. After the insert, reschedule() is
 * called and the new row id is returned.
 *
 * Runs downloads as coroutines in the given scope, with task state stored through DownloadDao and
 * active Jobs tracked by task id. Requests reach enqueue through submit. Pause and resume, single
 * or bulk, change the stored status, and single pause first cancels the tracked job. findExisting
 * builds match keys from a request and filters the DAO hit by its status.
 *
 * Runs downloads as coroutine jobs on a background IO scope, tracking one job per task id in a
 * concurrent map. Removing tasks cancels their jobs, deletes unfinished tasks along with their
 * part files, and keeps completed entries. Each scheduling pass starts queued or network-waiting
 * tasks until the concurrency limit is reached. Every finished job frees its slot and triggers
 * another pass, so the queue keeps draining by itself.
 *
 * Runs one queued download on desktop from its stored row to a finished file. runTask picks one of
 * three fetch paths (clip, HLS or plain HTTP), then moves the row to MERGING, calls finish and
 * publish, may save YouTube captions, and writes the COMPLETED row. DownloadDao is the shared
 * state: the row is re-read after each long step so later writes start from fresh values. Any
 * failure other than cancellation ends as a FAILED row carrying friendlyError's message.
 *
 * Downloads media for the desktop. refreshUrls re-extracts a stored page through the media
 * repository, or through the universal extractor when the repository can't handle it, and rebuilds
 * the entity's URLs. fetch probes the server, then either streams the file in one piece or fills
 * it with parallel Range chunks, reporting progress through a shared counter and resuming from
 * ChunkState.
 *
 * Downloads a media entry into local part files, either by fetching it directly over HTTP with
 * OkHttp or by building ffmpeg argument lists for HLS and clip jobs. On the HTTP path, probe asks
 * for byte 0 to learn the total size and whether ranges are honoured. fetchRange then writes one
 * byte range at its own file offsets, with retries, and fetchSequential streams the whole body
 * when ranges are not offered. Both report progress by adding to a shared AtomicLong. hls and clip
 * build their input options through inputArgs and pass them to ffmpeg with an expected duration
 * and the entry id.
 *
 * Turns a finished download's work file into the final output file by running ffmpeg, choosing a
 * path from the target extension and from whether a separate audio part exists. Audio targets are
 * stream-copied or converted, video with a separate audio part is merged, and single-stream
 * containers are remuxed. Every path writes to an output file derived from the entity id and adds
 * title, comment and encoder tags. A cheap copy is tried first where possible, and a failure leads
 * to re-encoding or to returning the work file unchanged.
 *
 * Implements the desktop download manager on top of a media repository, a coroutine scope and an
 * OkHttp client, with helpers for the final steps of a download. A finished file is moved to its
 * destination, and subtitle tracks can be fetched as VTT, converted to SRT and written beside the
 * video. External ffmpeg runs report failure as IOException. Per-download request headers are read
 * from a JSON string on the entity, and any thrown error can be turned into a short user-facing
 * message.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.common.Branding
import com.talratia.jalriro.core.common.DesktopDirs
import com.talratia.jalriro.core.common.DownloadErrors
import com.talratia.jalriro.core.common.MediaProbe
import com.talratia.jalriro.core.common.PartFiles
import com.talratia.jalriro.core.common.QtLog
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.database.DownloadDao
import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.database.asModel
import com.talratia.jalriro.core.extractor.UniversalExtractor
import com.talratia.jalriro.core.model.ContentType
import com.talratia.jalriro.core.model.DownloadLater
import com.talratia.jalriro.core.model.DownloadRequest
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.DownloadTask
import com.talratia.jalriro.core.model.StreamProtocol
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Desktop [DownloadManager] that fetches progressive sources over OkHttp and uses
 * ffmpeg for HLS and clip downloads.
 * Engine backed by the download table, user settings and a shared OkHttpClient, implementing
 * DownloadManager.
 */
class DesktopDownloadEngine(
    internal val dao: DownloadDao,
    private val settings: SettingsRepository,
    private val media: MediaRepository,
    client: OkHttpClient,
    private val universal: UniversalExtractor?,
) : DownloadManager {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings.
     * SupervisorJob keeps one failing download from cancelling the other downloads or the scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * newBuilder keeps the given client's settings, then limits it to HTTP/1.1 with a 30-second
     * read timeout.
     */
    internal val http = client.newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Concurrent map of running jobs, keyed by download id.
     * Active jobs keyed by task id; remove-then-cancel means each tracked job is cancelled at most
     * once.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()
    /**
     * Held for the whole name search and insert, so another enqueue can't claim the same path
     * between the check and the insert.
     */
    private val nameLock = Mutex()
    /**
     * Serializes scheduling passes so two passes cannot both see the same free slot and start the
     * same task twice.
     */
    private val scheduleLock = Mutex()
    /**
     * Plain flag that makes a second start call return at once.
     */
    private var started = false

    // Download speed per task.
    override val speeds = MutableStateFlow<Map<Long, Long>>(emptyMap())

    override fun start() {
        if (started) return
        started = true
        scope.launch {
            // Put downloads that were still active back into the queue.
            dao.byStatus(listOf(DownloadStatus.RUNNING,
                DownloadStatus.MERGING, DownloadStatus.WAITING_NETWORK))
                .forEach { dao.updateStatus(it.id, DownloadStatus.QUEUED) }
            // Runs only after every leftover row is requeued, since both steps share one
            // coroutine.
            reschedule()
        }
        // Periodic scheduler: reschedules every 15 seconds.
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first periodic pass runs 15 seconds after start.
                delay(15_000)
                reschedule()
            }
        }
    }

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
            val baseName = Urls.safeFileName(request.title) + (request.quality?.let { "($it)" }.orEmpty())
            var idx = 1
            var f = File(base, "${Branding.fileName(baseName)}.${request.ext}")
            // Unique by filesystem and by the download table: a row still owns its target path
            // even when the file is not on disk.
            while (f.exists() || dao.countWithPath(f.absolutePath) > 0) {
                // Suffixes start at 1 and count up, giving "Clip(720p) (1)", then "(2)", until
                // neither the disk nor a row holds the path.
                f = File(base, "${Branding.fileName(baseName + " ($idx)")}.${request.ext}"); idx++
            }
            val entity = DownloadEntity(
                title = request.title, pageUrl = request.pageUrl, sourceHost = Urls.host(request.pageUrl ?: request.url),
                thumbnail = request.thumbnail, url = request.url, audioUrl = request.audioUrl,
                filePath = f.absolutePath, mimeType = request.mimeType, type = ContentType.fromMime(request.mimeType),
                quality = request.quality,
                totalBytes = request.sizeBytes,
                audioTotalBytes = if (request.audioUrl != null) request.audioSizeBytes else -1L,
                status = DownloadStatus.QUEUED,
                downloadedBytes = 0L, audioDownloadedBytes = 0L, error = null, completedAt = 0L,
                inVault = false, deletedAt = 0L, lastPlayedPositionMs = 0L,
                durationSec = request.durationSec, createdAt = System.currentTimeMillis(),
                headers = request.headers.takeIf { it.isNotEmpty() }
                    ?.let { h -> JsonObject(h.mapValues { JsonPrimitive(it.value) }).toString() },
                protocol = request.protocol, extractAudio = request.extractAudio,
                clipStartMs = request.clipStartMs, clipEndMs = request.clipEndMs,
                slideImages = request.images.takeIf { it.isNotEmpty() }
                    ?.let { images -> JsonArray(images.map { JsonPrimitive(it) }).toString() },
                startAfter = request.startAfter, wifiOnly = request.wifiOnly,
            )
            // reschedule() runs while nameLock is still held, and then the inserted row id is
            // returned.
            dao.insert(entity).also { reschedule() }
        }
    }

    override fun submit(request: DownloadRequest) {
        // submit returns at once, so the task may not be stored yet when it returns.
        scope.launch { enqueue(request) }
    }

    /** 同一系列の既存のダウンロードがあれば返す */
    override suspend fun findExisting(request: DownloadRequest): DownloadTask? {
        val onePage = Urls.namesOneMedia(request.pageUrl)
        // The page URL is a key only when it names a single media item; otherwise null.
        val pageKey = request.pageUrl?.takeIf { onePage }
        // タイトルは汎用のものでなく、ページが無いか単一メディアを指す場合だけ同一判定に使う
        val genericTitle = Urls.isGenericTitle(request.title)
        val title = request.title.takeIf { !genericTitle && (request.pageUrl == null || onePage) }
        // ホストは視聴ページ、無ければ生URLから取る
        val host = Urls.host(request.pageUrl ?: request.url)
        val sourceQuality = request.quality
        // 直リンクは保存ファイル名を系列の識別子として使う
        val mediaFile = Urls.mediaFileKey(request.url)
        // 完成済みでもファイルが消えたものは存在しない系列として新規扱いにする
        val hit = dao.findSame(pageKey, title, host, sourceQuality, mediaFile)?.takeIf {
            when (it.status) {
                DownloadStatus.COMPLETED -> File(it.filePath).exists()
                DownloadStatus.FAILED -> false // 失敗したものは既存扱いにしない
                else -> true // 進行中・待機中のものは既存として返す
            }
        }
        return hit?.asModel()
    }

    override fun pause(id: Long) {
        // The job is cancelled synchronously, before the PAUSED status is written.
        jobs.remove(id)?.cancel()
        scope.launch {
            dao.updateStatus(id, DownloadStatus.PAUSED)
            reschedule()
        }
    }

    override fun resume(id: Long) {
        scope.launch {
            dao.updateStatus(id, DownloadStatus.QUEUED)
            reschedule()
        }
    }

    override fun pauseAll() {
        scope.launch {
            // Each queued, running or network-waiting task loses its job, then is marked PAUSED.
            dao.byStatus(listOf(DownloadStatus.QUEUED, DownloadStatus.RUNNING, DownloadStatus.WAITING_NETWORK))
                .forEach { task ->
                    jobs.remove(task.id)?.cancel()
                    dao.updateStatus(task.id, DownloadStatus.PAUSED)
                }
        }
    }

    override fun resumeAll() {
        scope.launch {
            // FAILED tasks are requeued along with paused ones, and reschedule runs once after all
            // updates.
            dao.byStatus(listOf(DownloadStatus.PAUSED, DownloadStatus.FAILED)).forEach { task ->
                dao.updateStatus(task.id, DownloadStatus.QUEUED)
            }
            reschedule()
        }
    }

    override suspend fun remove(ids: List<Long>) {
        ids.forEach { id ->
            jobs.remove(id)?.cancel()
            val e = dao.get(id) ?: return@forEach
            if (e.status != DownloadStatus.COMPLETED) {
                PartFiles.delete(e.filePath, e.id, DesktopDirs.parts)
                dao.delete(listOf(id))
            } else {
                // 完成历史条目保留（含文件）
                dao.update(e.copy(deletedAt = System.currentTimeMillis()))
            }
        }
        // Freed slots let waiting tasks start.
        reschedule()
    }

    private fun partBase(id: Long) = File(DesktopDirs.parts, "task-$id").path

    override fun reschedule() {
        scope.launch {
            scheduleLock.withLock {
                // 按设置的 WiFi 并发作为上限
                val wifiConcurrent = settings.current().maxTasksWifi.coerceIn(1, 8)
                val now = System.currentTimeMillis()
                val candidates = dao.byStatus(listOf(DownloadStatus.QUEUED, DownloadStatus.WAITING_NETWORK))
                for (task in candidates) {
                    if (jobs.size >= wifiConcurrent) break
                    if (jobs.containsKey(task.id)) continue
                    // Tasks that DownloadLater.waiting still holds back are skipped and stay
                    // queued for a later pass.
                    if (DownloadLater.waiting(task.startAfter, task.wifiOnly, true, now)) continue
                    dao.updateStatus(task.id, DownloadStatus.RUNNING)
                    val job = scope.launch { runTask(task.id) }
                    jobs[task.id] = job
                    // The two-argument remove only drops the entry while it still maps to this
                    // job, so a newer job for the same id is kept.
                    job.invokeOnCompletion { jobs.remove(task.id, job); speeds.update { it - task.id }; reschedule() }
                }
            }
        }
    }

    // Runs a queued download: fetches the media, finishes and publishes it, optionally
    // saves captions, then records completion, or marks the task failed on error.
    private suspend fun runTask(id: Long) {
        // A missing row ends the task quietly, with no status written.
        val row = dao.get(id) ?: return
        try {
            // The parent folders are created before any fetch so later steps can write next to the
            // target; the mkdirs result is not checked.
            val target = File(row.filePath).also { it.parentFile?.mkdirs() }
            if (row.slideImages != null) {
                // Thrown inside the try, so it surfaces as a FAILED row with friendlyError's text
                // rather than escaping.
                throw IOException("Photo posts with music can't be saved on desktop yet")
            }

            when {
                // Clip a time range.
                row.clipEndMs > row.clipStartMs -> {
                    // The clip check comes before the protocol check, so a range such as
                    // clipStartMs 0 and clipEndMs 30000 takes this path even for an HLS stream.
                    // Equal or reversed bounds fall through to the next branches.
                    val clipped = clip(row)
                    dao.updateStatus(id, DownloadStatus.MERGING)
                    // Re-read after the status change so finish sees the row as it is now, not as
                    // read at the start. If the row was removed meanwhile, the task stops here.
                    val e = dao.get(id) ?: return
                    val done = finish(e, clipped, target)
                    val saved = publish(done, target)

                    // Save captions for YouTube video saves when the setting is on.
                    if (!row.extractAudio && row.mimeType.startsWith("video/") &&
                        saved.extension in setOf("mp4", "webm", "mkv") &&
                        row.clipEndMs <= row.clipStartMs
                    ) {
                        // The local name hides the property, which is why the property is reached
                        // through this. Settings are read at completion time, not when the task
                        // was queued.
                        val settings = this.settings.current()
                        if (settings.saveSubtitles) {
                            // Captions are saved only when a page URL exists and
                            // Urls.youtubeVideoId finds an ID in it.
                            row.pageUrl?.takeIf { Urls.youtubeVideoId(it) != null }
                                ?.let { saveCaptions(it, saved) }
                        }
                    }

                    // Fresh copy so the final write does not put back values that were stale
                    // before finish and publish.
                    val current = dao.get(id) ?: return
                    // Both byte counts are set to the saved file's length so progress reads
                    // complete. filePath becomes the path publish returned. A probed duration of 0
                    // or less keeps the stored durationSec.
                    dao.update(
                        current.copy(
                            filePath = saved.absolutePath,
                            totalBytes = saved.length(),
                            downloadedBytes = saved.length(),
                            status = DownloadStatus.COMPLETED,
                            error = null,
                            durationSec = MediaProbe.durationSec(saved.absolutePath)
                                .takeIf { it > 0 } ?: row.durationSec,
                            completedAt = System.currentTimeMillis(),
                        ),
                    )
                    // Leftover part files are looked up by the original path and id, and only
                    // after the COMPLETED row is written.
                    PartFiles.delete(row.filePath, id, DesktopDirs.parts)
                }

                // HLS stream.
                row.protocol == StreamProtocol.HLS -> {
                    // The HLS path follows the same MERGING, finish, publish and record steps as
                    // the clip path.
                    val done = hls(row)
                    dao.updateStatus(id, DownloadStatus.MERGING)
                    val e = dao.get(id) ?: return
                    val finished = finish(e, done, target)
                    val saved = publish(finished, target)
                    // Save captions for YouTube video saves when the setting is on.
                    if (!row.extractAudio && row.mimeType.startsWith("video/") &&
                        saved.extension in setOf("mp4", "webm", "mkv")
                    ) {
                        val settings = this.settings.current()
                        if (settings.saveSubtitles) {
                            row.pageUrl?.takeIf { Urls.youtubeVideoId(it) != null }
                                ?.let { saveCaptions(it, saved) }
                        }
                    }
                    val current = dao.get(id) ?: return
                    dao.update(
                        current.copy(
                            filePath = saved.absolutePath,
                            totalBytes = saved.length(),
                            downloadedBytes = saved.length(),
                            status = DownloadStatus.COMPLETED,
                            error = null,
                            durationSec = MediaProbe.durationSec(saved.absolutePath).takeIf { it > 0 }
                                ?: row.durationSec,
                            completedAt = System.currentTimeMillis(),
                        ),
                    )
                    PartFiles.delete(row.filePath, id, DesktopDirs.parts)
                }

                // Plain HTTP download.
                else -> {
                    // The plain path passes http's raw result through the same finishing steps.
                    val raw = http(row)
                    dao.updateStatus(id, DownloadStatus.MERGING)
                    val e = dao.get(id) ?: return
                    val finished = finish(e, raw, target)
                    val saved = publish(finished, target)
                    // Save captions for YouTube video saves when the setting is on.
                    if (!row.extractAudio && row.mimeType.startsWith("video/") &&
                        saved.extension in setOf("mp4", "webm", "mkv")
                    ) {
                        val settings = this.settings.current()
                        if (settings.saveSubtitles) {
                            row.pageUrl?.takeIf { Urls.youtubeVideoId(it) != null }
                                ?.let { saveCaptions(it, saved) }
                        }
                    }
                    val current = dao.get(id) ?: return
                    dao.update(
                        current.copy(
                            filePath = saved.absolutePath,
                            totalBytes = saved.length(),
                            downloadedBytes = saved.length(),
                            status = DownloadStatus.COMPLETED,
                            error = null,
                            durationSec = MediaProbe.durationSec(saved.absolutePath).takeIf { it > 0 }
                                ?: row.durationSec,
                            completedAt = System.currentTimeMillis(),
                        ),
                    )
                    PartFiles.delete(row.filePath, id, DesktopDirs.parts)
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

    /**
     * Re-extracts the download's page and picks the option closest to the stored
     * quality and kind, returning the entity with fresh media URLs, or null.
     */
    private suspend fun refreshUrls(e: DownloadEntity): DownloadEntity? {
        val page = e.pageUrl ?: return null
        // Extraction failures from either source become null, as do a missing page URL and a
        // universal extractor that is absent or not ready.
        val options = if (media.canExtract(page)) {
            runCatching { media.details(page, true).options }.getOrNull()
        } else {
            universal?.takeIf { it.isReady }?.let { u ->
                runCatching { u.extract(page, headersOf(e)) }.getOrNull()?.options
            }
        } ?: return null

        // A stored quality like "720p60" gives 720; one without a leading number gives null, which
        // skips the nearest-height match.
        val height = e.quality?.substringBefore('p')?.trim()?.toIntOrNull()
        val sameKind = when {
            e.extractAudio -> options.filter { it.extractAudio }
            e.mimeType.startsWith("audio/") ->
                options.filter { it.mimeType.startsWith("audio/") && !it.extractAudio }
            else -> options.filter { it.mimeType.startsWith("video/") && !it.extractAudio }
        }
        // The nearest height wins, so 720 picks a 704 option over 1080; failing that, a title
        // containing the quality string, then the last option of the same kind.
        val option = height?.let { h -> sameKind.minByOrNull { abs(it.height - h) } }
            ?: sameKind.firstOrNull { o -> e.quality?.let { o.title.contains(it) } == true }
            ?: sameKind.lastOrNull()
            ?: return null
        return e.copy(url = option.url, audioUrl = option.audioUrl, protocol = option.protocol)
    }

    /** Parallel Range fetch into a sparse file; resumable via [ChunkState]. */
    private suspend fun fetch(
        url: String,
        headers: Map<String, String>,
        part: File,
        counter: AtomicLong,
        onTotal: (Long) -> Unit,
    ) {
        val (total, ranges) = probe(url, headers)
        if (total > 0) onTotal(total)
        // An unknown size or no Range support falls back to one sequential stream and returns
        // before the chunk state is deleted.
        val state = if (total <= 0 || !ranges) {
            fetchSequential(part, counter, url, headers)
            return
        } else {
            val s = ChunkState.load(part, total)
            withContext(Dispatchers.IO) {
                // The file is sized to the full length first so each chunk can write at its own
                // offset.
                if (!part.exists() || part.length() != total) {
                    RandomAccessFile(part, "rw").use { it.setLength(total) }
                }
            }
            // Seeding the counter with finished bytes keeps resumed progress from restarting at
            // zero.
            counter.set(s.doneBytes())
            val queue = java.util.concurrent.ConcurrentLinkedQueue(s.pending())
            coroutineScope {
                launchChunkWorkers(total, queue, url, headers, part, counter, s)
            }
            s
        }
        state.delete()
    }

    /**
     * Plain HTTP path: the video part and, when the row has an audio URL, the audio part at
     * partBase(id).audio.part are fetched side by side while a ProgressTicker publishes speed and
     * writes progress. Both fetches share one refresh lock. Returns the video part for finish.
     */
    private suspend fun http(e: DownloadEntity): File = coroutineScope {
        val videoPart = File("${partBase(e.id)}.part")
        val audioPart = File("${partBase(e.id)}.audio.part")
        val video = AtomicLong()
        val audio = AtomicLong()
        // Index 0 holds the video size, index 1 the audio size; 0 until a fetch reports one.
        val totals = LongArray(2)
        val refreshLock = Mutex()
        val ticker = launch { ProgressTicker(video, audio, this@DesktopDownloadEngine, e, totals)(this) }
        val v = async { VideoFetch(this@DesktopDownloadEngine, e, videoPart, video, refreshLock, totals)() }
        val a = e.audioUrl?.let { async { AudioFetch(this@DesktopDownloadEngine, e, audioPart, audio, refreshLock, totals)() } }
        v.await(); a?.await()
        ticker.cancel()
        dao.updateTransfer(e.id, video.get(), audio.get(), totals[0], totals[1])
        videoPart
    }

    /**
     * Fetches the row's video URL ([audio] false) or audio URL into [part]. A 403 or 410 answer
     * means the link expired: under [refreshLock] the page is re-extracted once (a fetch that
     * finds the row's URLs already changed by the other one takes those), the row is saved with
     * the fresh URLs, and the fetch is retried once with them.
     */
    internal suspend fun fetchWithRefresh(
        id: Long,
        audio: Boolean,
        part: File,
        counter: AtomicLong,
        refreshLock: Mutex,
        onTotal: (Long) -> Unit,
    ) {
        val e = dao.get(id) ?: return
        val url = (if (audio) e.audioUrl else e.url) ?: return
        try {
            fetch(url, headersOf(e), part, counter, onTotal)
        } catch (x: HttpStatusException) {
            if (x.code != 403 && x.code != 410) throw x
            val fresh = refreshLock.withLock {
                val cur = dao.get(id) ?: throw x
                if (cur.url != e.url || cur.audioUrl != e.audioUrl) cur
                else refreshUrls(cur)?.also { dao.update(it) } ?: throw x
            }
            val again = (if (audio) fresh.audioUrl else fresh.url) ?: throw x
            fetch(again, headersOf(fresh), part, counter, onTotal)
        }
    }

    // ── PROGRESSIVE ────────────────────────────────────────────────────

    /**
     * Requests the first byte. Returns the total size (-1 if unknown) and whether
     * the server answered with a ranged (206) response.
     */
    private suspend fun probe(url: String, headers: Map<String, String>): Pair<Long, Boolean> = withContext(Dispatchers.IO) {
        // A one-byte Range request: a 206 reply means ranges work, and the size is read after the
        // slash, so "bytes 0-0/5000" gives 5000; a missing or non-numeric total gives -1.
        http.newCall(request(url, headers).header("Range", "bytes=0-0").build()).execute().use { r ->
            when {
                r.code == 206 ->
                    (r.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: -1L) to true
                // A plain success means the Range header was ignored, so the size is the body's
                // Content-Length, which is -1 when the server does not send one.
                r.isSuccessful -> r.body.contentLength() to false
                else -> throw HttpStatusException(r.code)
            }
        }
    }

    /**
     * Streams [range] from [url] into [part] at the matching file offsets.
     * Resumes within the range with a follow-up Range request on transient errors;
     * reports bytes via [counter]. Non-206 responses propagate as [HttpStatusException].
     */
    internal suspend fun fetchRange(
        url: String,
        headers: Map<String, String>,
        part: File,
        range: LongRange,
        counter: AtomicLong,
    ) {
        // pos is the next absolute offset to write and survives reconnects, so for range 0..999 a
        // failure after 400 bytes retries with bytes=400-999.
        var pos = range.first
        // Counts IOException failures across the whole call.
        var attempt = 0
        while (pos <= range.last) {
            currentCoroutineContext().ensureActive()
            try {
                val req = request(url, headers).header("Range", "bytes=$pos-${range.last}").build()
                http.newCall(req).execute().use { r ->
                    if (r.code != 206) throw HttpStatusException(r.code)
                    // "rw" creates the file if it is missing and leaves bytes outside this range
                    // untouched, so several ranges can fill one part file.
                    RandomAccessFile(part, "rw").use { raf ->
                        val ch = raf.channel
                        val buf = ByteArray(64 * 1024)
                        val input = r.body.byteStream()
                        while (pos <= range.last) {
                            val n = input.read(buf)
                            // If the body ends before range.last, the outer loop sends a new
                            // request starting from pos.
                            if (n < 0) break
                            ch.write(ByteBuffer.wrap(buf, 0, n), pos)
                            pos += n
                            counter.addAndGet(n.toLong())
                            // Checking cancellation after every chunk stops a cancelled job within
                            // one 64 KiB read.
                            currentCoroutineContext().ensureActive()
                        }
                    }
                }
            } catch (e: HttpStatusException) {
                // Status failures are rethrown at once and never go through the retry branch.
                throw e
            } catch (e: IOException) {
                // The sixth failure is rethrown; before that the waits grow 1 s, 2 s, 3 s, 4 s, 5
                // s.
                if (++attempt > 5) throw e
                delay(1000L * attempt)
            }
        }
    }


    internal fun request(url: String, headers: Map<String, String>): Request.Builder {
        val b = Request.Builder().url(url)
        for ((k, v) in headers) b.header(k, v)
        // Caller headers are kept; the default agent is added only when no key matches User-Agent,
        // ignoring case.
        if (headers.keys.none { it.equals("User-Agent", true) }) {
            b.header("User-Agent", USER_AGENT)
        }
        return b
    }

    // ── HLS + CLIP via ffmpeg ──────────────────────────────────────────

    private suspend fun hls(e: DownloadEntity): File {
        val out = File(partBase(e.id) + ".hls.mp4")
        val args = buildList {
            addAll(inputArgs(e.url, headersOf(e)))
            e.audioUrl?.let {
                addAll(inputArgs(it, headersOf(e)))
                // With a separate audio URL, video comes from input 0 and audio from input 1; the
                // trailing ? lets ffmpeg go on when that stream is absent.
                addAll(listOf("-map", "0:v:0?", "-map", "1:a:0?"))
            }
            // Stream copy; ADTS AAC is converted for the MP4 container.
            addAll(listOf("-c", "copy", "-bsf:a", "aac_adtstoasc", out.path))
        }
        ffmpeg(args, e.durationSec, e.id)
        return out
    }

    private suspend fun clip(e: DownloadEntity): File {
        val ext = File(e.filePath).extension.ifBlank { "mp4" }
        // The extension comes from filePath and defaults to mp4; extractAudio switches the output
        // to mka.
        val out = File(partBase(e.id) + ".clip." + if (e.extractAudio) "mka" else ext)
        // Milliseconds become seconds with three decimals, and Locale.US keeps the decimal point,
        // so 90500 becomes "90.500".
        val from = String.format(Locale.US, "%.3f", e.clipStartMs / 1000.0)
        val to = String.format(Locale.US, "%.3f", e.clipEndMs / 1000.0)

        val args = buildList {
            // Input-side seeking: the time range is given before each -i.
            addAll(listOf("-ss", from, "-to", to))
            addAll(inputArgs(e.url, headersOf(e)))
            e.audioUrl?.let {
                // The seek is repeated because -ss and -to apply only to the input that follows
                // them.
                addAll(listOf("-ss", from, "-to", to))
                addAll(inputArgs(it, headersOf(e)))
                addAll(listOf("-map", "0:v:0?", "-map", "1:a:0?"))
            }
            addAll(listOf("-c", "copy", "-avoid_negative_ts", "make_zero", out.path))
        }
        // The expected length is the clip span, so 90500 to 120000 ms gives 29.5 s.
        val durationSec = (e.clipEndMs - e.clipStartMs) / 1000.0
        ffmpeg(args, durationSec, e.id)
        return out
    }

    private fun inputArgs(url: String, headers: Map<String, String>): List<String> = buildList {
        // Uses the caller's User-Agent value, matched ignoring case, or the same fallback string
        // as request.
        val ua = headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
            ?: USER_AGENT
        add("-user_agent"); add(ua)
        val rest = headers.filterKeys { !it.equals("User-Agent", true) }
        if (rest.isNotEmpty()) {
            add("-headers")
            // ffmpeg takes every extra header in one -headers string, each ending in CRLF, for
            // example "Referer: a\r\nCookie: b\r\n".
            add(rest.entries.joinToString("") { "${it.key}: ${it.value}\r\n" })
        }
        // The options are placed before -i because ffmpeg applies input options to the next input
        // only.
        add("-i"); add(url)
    }

    /**
     * Turns the finished work file into the output file: converts to an audio format,
     * merges a separate audio track, or tags and remuxes a single-stream file.
     * Falls back to [work] when a single-stream remux fails or the format is not handled.
     */
    private suspend fun finish(e: DownloadEntity, work: File, target: File): File {
        val ext = target.extension.lowercase()
        // The audio part is used only for HTTP downloads with no clip range (end not after start)
        // and only if the file exists; otherwise it is null and the merge branch is skipped.
        val audioPart = File("${partBase(e.id)}.audio.part").takeIf {
            e.audioUrl != null && e.protocol == StreamProtocol.HTTP &&
                e.clipEndMs <= e.clipStartMs && it.exists()
        }
        // Leftover output from an earlier run is deleted so ffmpeg starts from an empty path.
        val out = File("${partBase(e.id)}.out.$ext").apply { delete() }
        val meta = listOf(
            "-metadata", "title=${e.title}",
            "-metadata", "comment=Downloaded with N Downloader",
            "-metadata", "encoder=N Downloader",
        )

        // A hit in AUDIO_CODECS marks an audio target; an m4a audio item that is not flagged for
        // extraction skips this branch.
        AUDIO_CODECS[ext]?.let { codec ->
            if (!e.extractAudio && ext == "m4a" && e.type == ContentType.AUDIO) {
                // fall through to plain conversion below
            } else {
                // Takes the 2–3 digits before "k" in the quality label, so "128kbps" gives 128k;
                // with no match it uses 192k.
                val kbps = Regex("(\\d{2,3})\\s*[kK]").find(e.quality ?: "")?.groupValues?.get(1) ?: "192"
                val conv = codec.map { if (it == "{kbps}") "${kbps}k" else it }
                val head = listOf("-i", work.path, "-vn", "-map", "0:a:0?")
                // For aac, opus and ogg a stream copy is tried first, with aac written as raw
                // ADTS; if it throws, the codec conversion runs instead.
                val fastDone = ext in setOf("aac", "opus", "ogg") && runCatching {
                    ffmpeg(head + listOf("-c:a", "copy") + (if (ext == "aac") listOf("-f", "adts") else emptyList()) +
                            meta + out.path)
                }.isSuccess
                if (!fastDone) ffmpeg(head + conv + meta + out.path)
                return out
            }
        }

        audioPart?.let { ap ->
            val base = listOf("-i", work.path, "-i", ap.path, "-map", "0:v:0", "-map", "1:a:0") + meta
            val vc = MediaProbe.videoCodec(work.path)
            if (ext == "mp4" && vc != null && vc != "h264") {
                // Re-encode video that isn't H.264.
                ffmpeg(base + listOf(
                    "-c:v", "libx264", "-preset", "veryfast", "-crf", "22", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-b:a", "192k", out.path,
                ), durationSec = e.durationSec, taskId = e.id)
                return out
            }
            // Both streams are copied first; if that fails, video is kept and only audio is
            // re-encoded, to opus for webm and to aac otherwise.
            val remux = runCatching { ffmpeg(base + listOf("-c", "copy", out.path)) }.isSuccess
            if (!remux) ffmpeg(base + listOf(
                "-c:v", "copy", "-c:a", if (ext == "webm") "libopus" else "aac", "-b:a", "192k", out.path,
            ))
            return out
        }

        // Single-stream file: just tag and adopt.
        return if (ext in setOf("mp4", "m4a", "mkv", "webm", "mov")) {
            // Only mp4 is probed for its codec; other containers are copied with all streams
            // mapped, and a failed command returns the untagged work file.
            val vc = if (ext == "mp4") MediaProbe.videoCodec(work.path) else null
            if (ext == "mp4" && vc != null && vc != "h264") {
                if (runCatching { ffmpeg(listOf("-i", work.path, "-map", "0:v:0", "-map", "0:a:0?",
                    "-c:v", "libx264", "-preset", "veryfast", "-crf", "22", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-b:a", "192k") + meta + out.path,
                    durationSec = e.durationSec, taskId = e.id) }.isSuccess) out else work
            } else {
                if (runCatching { ffmpeg(listOf("-i", work.path, "-map", "0", "-c", "copy") + meta + out.path) }.isSuccess) out else work
            }
        } else work
    }

    /** Moves the finished file to [target], copying it when a move isn't possible. */
    private fun publish(file: File, target: File): File {
        // Returning early matters because the copy fallback deletes the source, which here would
        // be the target itself.
        if (file.absolutePath == target.absolutePath) return target
        // Creating missing parent folders keeps the move from failing on a new destination
        // directory.
        target.parentFile?.mkdirs()
        try {
            Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (_: IOException) {
            // The move can fail, for example across file systems, so the file is copied over any
            // existing target and the original is removed.
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            file.delete()
        }
        return target
    }

    /** Saves the page's subtitle tracks as SRT files next to the video; failures are logged. */
    private suspend fun saveCaptions(page: String, video: File): Result<Unit> = withContext(Dispatchers.IO) {
        // A failure loading the page details is logged and returned as a failed Result, not
        // thrown.
        runCatching {
            val tracks = media.details(page).subtitles
            val system = Locale.getDefault().language
            for (track in SubtitleFiles.pickAll(tracks, system)) {
                // Each track has its own runCatching, so one bad track does not stop the rest.
                runCatching {
                    // A non-success response yields null, and the return skips only this track.
                    val vtt = http.newCall(Request.Builder().url(track.url).build())
                        .execute().use { if (it.isSuccessful) it.body.string() else null }
                        ?: return@runCatching
                    val srt = SubtitleFiles.vttToSrt(vtt)
                    if (srt.isNotBlank()) {
                        File(video.parentFile, SubtitleFiles.nameFor(video.name, track.language)).writeText(srt)
                    }
                }
            }
        }.onFailure { QtLog.w("DesktopDownloads", "Captions not saved", it) }
    }

    /**
     * Runs ffmpeg with [args] on the IO dispatcher through [FfmpegRun], which finds the binary with
     * Tools, records progress for [taskId] and kills the process when the job is cancelled.
     */
    private suspend fun ffmpeg(
        args: List<String>,
        durationSec: Number? = null,
        taskId: Long? = null,
    ) {
        withContext(Dispatchers.IO) {
            FfmpegRun(args, taskId, durationSec?.toDouble(), this@DesktopDownloadEngine)(this)
        }
    }

    /**
     * Null headers give an empty map. Invalid JSON, or any non-primitive value, also gives an
     * empty map. For example, {"Referer":"x"} becomes Referer=x.
     */
    private fun headersOf(e: DownloadEntity): Map<String, String> = e.headers?.let {
        runCatching { Json.parseToJsonElement(it).jsonObject.mapValues { (_, v) -> v.jsonPrimitive.content } }
            .getOrDefault(emptyMap())
    }.orEmpty()

    /**
     * Checks run top to bottom, so status codes win over message matching; 401 and 403 share one
     * message.
     */
    private fun friendlyError(e: Throwable): String = when {
        e is HttpStatusException && (e.code == 401 || e.code == 403) -> "Link expired or login required"
        e is HttpStatusException && e.code == 404 -> "File not found"
        e is java.net.UnknownHostException -> "No internet connection"
        e is java.net.SocketTimeoutException -> "Connection timed out"
        e.message?.startsWith("ffmpeg isn't installed") == true -> e.message!!
        e.message?.contains("No space left") == true -> "Not enough storage"
        else -> DownloadErrors.friendly(e.message)
    }

    private companion object {
        const val TAG = "DesktopDownloads"
        const val USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0"

        /**
         * Maps an output extension to ffmpeg-style audio arguments, with {kbps} as a bitrate
         * placeholder. flac and wav take no bitrate, and aac adds "-f adts".
         */
        val AUDIO_CODECS = mapOf(
            "mp3" to listOf("-c:a", "libmp3lame", "-b:a", "{kbps}"),
            "m4a" to listOf("-c:a", "aac", "-b:a", "{kbps}"),
            "aac" to listOf("-c:a", "aac", "-b:a", "{kbps}", "-f", "adts"),
            "opus" to listOf("-c:a", "libopus", "-b:a", "{kbps}"),
            "ogg" to listOf("-c:a", "libopus", "-b:a", "{kbps}"),
            "flac" to listOf("-c:a", "flac"),
            "wav" to listOf("-c:a", "pcm_s16le"),
        )
    }
}
