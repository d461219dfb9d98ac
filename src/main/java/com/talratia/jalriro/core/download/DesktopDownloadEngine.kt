/*
 * Recovers and schedules downloads on a coroutine scope that runs on the IO dispatcher. On the
 * first start call, any download still marked running, merging or waiting for network is set back
 * to queued, and then one scheduling pass runs. After that, a loop runs a new pass every 15
 * seconds. The HTTP client, per-id job map, locks and audio codec table are held here for that
 * work.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.database.DownloadDao
import com.talratia.jalriro.core.extractor.UniversalExtractor
import com.talratia.jalriro.core.model.DownloadStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.Protocol

class DesktopDownloadEngine(
    private val dao: DownloadDao,
    private val settings: SettingsRepository,
    private val media: MediaRepository,
    client: OkHttpClient,
    private val universal: UniversalExtractor?,
) : DownloadManager {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * newBuilder keeps the given client's settings, then limits it to HTTP/1.1 with a 30-second
     * read timeout.
     */
    private val http = client.newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Concurrent map of running jobs, keyed by download id.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()
    private val nameLock = Mutex()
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
