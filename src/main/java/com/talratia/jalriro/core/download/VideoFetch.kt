/*
 * Fetches the video stream through the engine's fetchWithRefresh into its own part file and byte
 * counter, sharing the refresh lock with the audio fetch.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.database.DownloadEntity
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex

/** Fetch the video stream into its part file, recording its total size in totals[0]. */
internal class VideoFetch(
    private val engine: DesktopDownloadEngine,
    private val e: DownloadEntity,
    private val videoPart: File,
    private val video: AtomicLong,
    private val refreshLock: Mutex,
    private val totals: LongArray,
) {
    suspend operator fun invoke() {
        // Passes false where the audio fetch passes true; the reported total goes to totals[0] for
        // the ticker.
        engine.fetchWithRefresh(e.id, false, videoPart, video, refreshLock) { totals[0] = it }
    }
}
