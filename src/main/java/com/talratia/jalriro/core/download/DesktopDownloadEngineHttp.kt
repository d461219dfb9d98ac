/*
 * Downloads a task's video stream and, when audioUrl is set, its audio stream at the same time,
 * each into its own part file with its own byte counter. A ticker reads both counters every 500 ms
 * and publishes a combined speed under the task id. totals holds the video size at index 0 and the
 * audio size at index 1, where 0 means unknown. Both refresh callbacks share refreshLock. After
 * both streams finish, the ticker stops and the counts are saved.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.database.DownloadEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.util.concurrent.atomic.AtomicLong

internal suspend fun CoroutineScope.runHttpTransfer(
    e: DownloadEntity, engine: DesktopDownloadEngine,
    video: AtomicLong, audio: AtomicLong,
    totals: LongArray, videoPart: File, refreshLock: Mutex, audioPart: File,
) {
    val ticker = launch {
        val meter = SpeedMeter()
        var last = 0L
        while (isActive) {
            val now = video.get() + audio.get()
            // Only the bytes added since the last tick are fed in: totals of 3000 then 5000 add
            // 2000.
            meter.add((now - last).toInt()); last = now
            engine.speeds.update { it + (e.id to meter.bytesPerSecond()) }
            delay(500)
        }
    }
    val v = async {
        segmentedDownload(engine.streamClient, e.videoUrl, e.requestHeaders, videoPart, video,
            { if (totals[0] > 0) totals[0] else null },
            { engine.streamClient.refreshUrl(e.webpageUrl, engine.accounts.effectiveRequestHeaders(PlatformDetector(), e.webpageUrl))?.first },
            refreshLock, cancelCheck = {}, onTotalKnown = { totals[0] = it })
    }
    val a = if (e.audioUrl != null) async {
        segmentedDownload(engine.streamClient, e.audioUrl, e.requestHeaders, audioPart, audio,
            { if (totals[1] > 0) totals[1] else null },
            { engine.streamClient.refreshUrl(e.webpageUrl, engine.accounts.effectiveRequestHeaders(PlatformDetector(), e.webpageUrl))?.second },
            refreshLock, cancelCheck = {}, onTotalKnown = { totals[1] = it })
    } else null
    v.await(); a?.await()
    ticker.cancel()
    // Runs only after both awaits return normally.
    engine.dao.updateTransfer(e.id, video.get(), audio.get(), totals[0], totals[1])
}
