/*
 * Fetches the audio stream through the engine's fetchWithRefresh into its own part file and byte
 * counter, sharing the refresh lock with the video fetch.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.database.DownloadEntity
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex

/** Fetch the audio stream into its part file, recording its total size in totals[1]. */
internal class AudioFetch(
    private val engine: DesktopDownloadEngine,
    private val e: DownloadEntity,
    private val audioPart: File,
    private val audio: AtomicLong,
    private val refreshLock: Mutex,
    private val totals: LongArray,
) {
    suspend operator fun invoke() {
        // Passes true where the video fetch passes false; the reported total goes to totals[1] for
        // the ticker.
        engine.fetchWithRefresh(e.id, true, audioPart, audio, refreshLock) { totals[1] = it }
    }
}
