/*
 * Every 500 ms, sums the byte counters that both fetches advance, publishes a speed for this
 * download and writes both counts and totals to the database. It stops when the scope is no longer
 * active.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.database.DownloadEntity
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/** Sample both fetches' byte counters and update speed + progress on a cadence. */
internal class ProgressTicker(
    private val video: AtomicLong,
    private val audio: AtomicLong,
    private val engine: DesktopDownloadEngine,
    private val e: DownloadEntity,
    private val totals: LongArray,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A fetch seeds its counter with the bytes already on disk before it moves any, so a
        // counter's first non-zero reading is its baseline and adds nothing to the speed.
        var lastVideo = 0L
        var lastAudio = 0L
        fun moved(now: Long, last: Long) = if (last == 0L) 0L else (now - last).coerceAtLeast(0L)
        while (scope.isActive) {
            delay(500)
            val v = video.get()
            val a = audio.get()
            // Bytes per 500 ms tick, doubled to bytes per second.
            engine.speeds.update { it + (e.id to (moved(v, lastVideo) + moved(a, lastAudio)) * 2) }
            lastVideo = v
            lastAudio = a
            // Totals stay 0 until each fetch reports one.
            engine.dao.updateTransfer(e.id, video.get(), audio.get(), totals[0], totals[1])
        }
    }
}
