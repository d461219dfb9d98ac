/*
 * The music queue on the shared DesktopPlayer: play(items, index) keeps the list, resolves the
 * chosen track's audio through MediaRepository.details and plays it as audio; when a track ends by
 * itself, the next one in the list starts. A track that can't be resolved is skipped.
 */
package com.talratia.jalriro.desktop.player

import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** A play queue of tracks, played one after another through [player]. */
class DesktopMusic(
    private val player: DesktopPlayer,
    private val media: MediaRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var queue: List<MediaItem> = emptyList()
    private var job: Job? = null

    /** Plays [items] from [index] on. */
    fun play(items: List<MediaItem>, index: Int) {
        queue = items
        start(index)
    }

    private fun start(index: Int) {
        job?.cancel()
        // Past the end of the list the queue simply stops.
        val item = queue.getOrNull(index) ?: return
        job = scope.launch {
            val details = runCatching { media.details(item.url) }.getOrNull()
            ensureActive()
            // The highest-bitrate audio stream, else the page's own audio or stream URL.
            val url = details?.options?.filter { it.kind == FormatKind.AUDIO }?.maxByOrNull { it.bitrate }?.url
                ?: details?.audioUrl
                ?: details?.streamUrl
            if (url == null) {
                start(index + 1)
                return@launch
            }
            // Only the end of this very track moves the queue on; anything played meanwhile
            // (a file from the Library) has another key.
            player.onEnded = { if (player.state.value.key == item.url) start(index + 1) }
            player.play(
                url = url,
                title = details?.item?.title?.ifBlank { null } ?: item.title,
                key = item.url,
                isVideo = false,
                subtitle = item.uploader,
                artwork = item.thumbnail,
                durationMs = item.durationSec.coerceAtLeast(0) * 1000,
                historyKey = item.url,
            )
        }
    }
}
