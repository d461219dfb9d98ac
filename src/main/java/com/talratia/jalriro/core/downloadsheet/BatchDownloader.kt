/*
 * Queues many media items for download at one shared quality, resolving each item's streams and
 * passing a single chosen option to the download manager. `enqueue` raises the batch total and
 * pushes jobs onto an unbounded channel. Worker coroutines started at construction drain that
 * channel, call `add`, and record each outcome in a shared state flow. `pick` is a pure selector
 * that `add` uses to choose the stream.
 *
 * Turns one chosen download option plus page metadata into a download request, filling a blank
 * title with a default and deriving a short quality label from the option's kind, height, title,
 * extension and bitrate.
 */
package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.analytics.Analytics
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.DownloadRequest
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.MediaItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Headless downloader for many items at once.
 *
 * A batch uses one quality for everything: instead of asking per item we pick the best stream
 * for the requested target ourselves and hand it straight to [DownloadManager].
 */
class BatchDownloader(
    private val media: MediaRepository,
    private val downloads: DownloadManager,
    private val analytics: Analytics,
) {
    data class State(val total: Int = 0, val added: Int = 0, val failed: Int = 0) {
        /**
         * The batch counts as running while finished items are fewer than the total; with total 5,
         * added 3 and failed 1, the sum 4 is below 5, so it is still running.
         */
        val running get() = added + failed < total
    }

    private data class Job(val item: MediaItem, val quality: BatchQuality)

    /**
     * With a `SupervisorJob`, one worker ending does not cancel its sibling workers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Unlimited capacity means `trySend` in `enqueue` never fails for lack of room and never
     * suspends.
     */
    private val queue = Channel<Job>(Channel.UNLIMITED)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    init {
        // [PARALLEL] workers drain the queue; a failed item counts as failed, cancellation stops the worker.
        repeat(PARALLEL) {
            scope.launch {
                for (job in queue) {
                    val ok = try {
                        add(job)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        false
                    }
                    // Each job raises exactly one counter, so `added` plus `failed` reaches
                    // `total` once every queued job is processed.
                    _state.update { it.copy(added = it.added + (if (ok) 1 else 0), failed = it.failed + (if (ok) 0 else 1)) }
                }
            }
        }
    }

    fun enqueue(items: List<MediaItem>, quality: BatchQuality) {
        if (items.isEmpty()) return
        // A finished batch is replaced by fresh counters, while a running one grows. With 2 of 5
        // done, enqueueing 3 more gives a total of 8.
        _state.update { if (it.running) it.copy(total = it.total + items.size) else State(total = items.size) }
        analytics.event("download_started", mapOf("kind" to "batch", "count" to items.size, "quality" to quality.name.lowercase()))
        // Jobs are sent only after the total is raised, so a fast worker can never push the
        // finished count past `total`.
        items.forEach { queue.trySend(Job(it, quality)) }
    }

    /** Resolves streams for [job] and hands the best match to the [DownloadManager]. */
    private suspend fun add(job: Job): Boolean {
        val details = media.details(job.item.url)
        // Nothing to download for a live stream.
        if (details.item.isLive) return false

        // Returning false here counts the item as failed in the state.
        val option = pick(details.options, job.quality) ?: return false
        downloads.enqueue(
            option.toRequest(
                title = details.item.title.ifBlank { job.item.title },
                pageUrl = details.item.url,
                thumbnail = details.item.thumbnail ?: job.item.thumbnail,
                durationSec = details.item.durationSec,
            ),
        )
        return true
    }

    companion object {
        /** Concurrent resolve+enqueue workers. */
        private const val PARALLEL = 3

        /**
         * Picks the single stream to download for [quality].
         *
         * When an item can't reach the target we take the best it does have below it, else the
         * smallest above it, rather than failing — "no option" would drop it from the batch.
         */
        fun pick(options: List<DownloadOption>, quality: BatchQuality): DownloadOption? {
            // A null height marks an audio-only target.
            val cap = quality.height
            if (cap == null) {
                // Audio: prefer m4a, then the highest bitrate; otherwise fall back to an extract-audio option.
                return options
                    .filter { it.kind == FormatKind.AUDIO && !it.extractAudio }
                    .sortedWith(compareBy({ it.ext != "m4a" }, { -it.bitrate }))
                    .firstOrNull()
                    ?: options.firstOrNull { it.extractAudio }
            }

            // Options that extract audio are excluded, so a video target never yields one.
            val videos = options.filter { it.kind == FormatKind.VIDEO && !it.extractAudio }
            // With heights 360, 720 and 1080, a cap of 480 picks 360 and a cap of 240 picks 360 as
            // the smallest above. If no height is at least 1, the first video is used.
            return videos
                .filter { it.height in 1..cap }
                .maxByOrNull { it.height }
                ?: videos.filter { it.height > cap }.minByOrNull { it.height }
                ?: videos.firstOrNull()
        }
    }
}

/**
 * Converts one resolved [DownloadOption] into a ready-to-enqueue [DownloadRequest].
 */
fun DownloadOption.toRequest(
  title: String,
  pageUrl: String?,
  thumbnail: String?,
  durationSec: Long,
  headers: Map<String, String> = emptyMap(),
): DownloadRequest = DownloadRequest(
  title = title.ifBlank { "video" },
  url = url,
  audioUrl = audioUrl,
  ext = ext,
  mimeType = mimeType,
  pageUrl = pageUrl,
  thumbnail = thumbnail,
  quality = when {
    kind == FormatKind.IMAGE -> null
    // A real pixel height reads best as the label (1080p); otherwise fall back to the tag in the
    // option title's parentheses, or to the extension/bitrate for non-video options.
    kind == FormatKind.VIDEO && height > 0 -> "${height}p"
    // Example: an option titled "Clip (HDR)" with height 0 gives "HDR"; with no '(' the result is
    // empty, and an empty tag or one over eight characters falls back to "Video".
    kind == FormatKind.VIDEO -> this.title.substringAfterLast('(', "").substringBefore(')')
      .takeIf { it.isNotBlank() && it.length <= 8 } ?: "Video"
    else -> "${ext.uppercase()}${if (bitrate > 0) " ${bitrate}K" else ""}"
  },
  sizeBytes = sizeBytes,
  audioSizeBytes = audioSizeBytes,
  durationSec = durationSec,
  headers = headers,
  protocol = protocol,
  extractAudio = extractAudio,
  images = images,
)
