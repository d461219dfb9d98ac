/*
 * Downloads media for the desktop. refreshUrls re-extracts a stored page through the media
 * repository, or through the universal extractor when the repository can't handle it, and rebuilds
 * the entity's URLs. fetch probes the server, then either streams the file in one piece or fills
 * it with parallel Range chunks, reporting progress through a shared counter and resuming from
 * ChunkState.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.extractor.UniversalExtractor
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class DesktopDownloadEngine(
    private val media: MediaRepository,
    private val universal: UniversalExtractor?,
) : DownloadManager {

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
            fetchSequential(url, headers, part, counter)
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
                fetchChunks(total, queue, url, headers, part, counter, s)
            }
            s
        }
        state.delete()
    }

}
