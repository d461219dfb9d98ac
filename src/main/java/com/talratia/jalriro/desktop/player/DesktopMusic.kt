/*
 * The music queue on the shared DesktopPlayer: play(items, index) replaces the queue and starts the
 * chosen track. Each track's audio stream is resolved through MediaRepository.details just before
 * it plays, and when the player reports the natural end of the queue's current track, the next one
 * starts; the queue stops after its last track.
 */
package com.talratia.jalriro.desktop.player

import com.talratia.jalriro.core.common.QtLog
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Plays a list of tracks one after another through [player]. */
class DesktopMusic(
    private val player: DesktopPlayer,
    private val media: MediaRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var queue: List<MediaItem> = emptyList()
    @Volatile private var index = -1
    /** The running resolve-and-play job; a new track cancels it. */
    @Volatile private var job: Job? = null

    init {
        // Only the end of this queue's own track moves on: an item the player was given elsewhere
        // (a download from the library) carries another key.
        player.onEnded = { if (player.state.value.key == queue.getOrNull(index)?.url) playAt(index + 1) }
    }

    fun play(items: List<MediaItem>, index: Int) {
        queue = items
        playAt(index)
    }

    private fun playAt(i: Int) {
        val track = queue.getOrNull(i) ?: return
        index = i
        job?.cancel()
        job = scope.launch {
            val details = runCatching { media.details(track.url) }
                .onFailure { QtLog.w(TAG, "Couldn't resolve ${track.url}", it) }
                .getOrNull() ?: return@launch
            // The audio-only stream when the source has one, else the muxed stream.
            val audio = details.audioUrl ?: details.streamUrl ?: return@launch
            player.play(
                url = audio,
                title = track.title,
                key = track.url,
                isVideo = false,
                subtitle = track.uploader,
                artwork = track.thumbnail,
                durationMs = track.durationSec.coerceAtLeast(0) * 1000,
                historyKey = track.url,
            )
        }
    }

    private companion object {
        const val TAG = "DesktopMusic"
    }
}
