/*
 * Forwards each request to the main extractor and drops repeated items by URL from the pages,
 * sections, channels and playlists it returns. Only details adds more: a 30-entry in-memory cache
 * with a time limit, and a fallback to the universal extractor when the main extractor throws. A
 * fallback result is cached just like a normal one.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.extractor.MediaExtractor
import com.talratia.jalriro.core.extractor.UniversalExtractor
import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.MediaSection
import com.talratia.jalriro.core.model.Page
import com.talratia.jalriro.core.model.SearchFilter
import com.talratia.jalriro.core.model.VideoDetails
import java.util.concurrent.CancellationException

class MediaRepositoryImpl(
    private val extractor: MediaExtractor,
    private val fallback: () -> UniversalExtractor? = { null },
) : MediaRepository {

    override suspend fun suggestions(query: String) =
        extractor.suggestions(query)

    override suspend fun search(query: String, filter: SearchFilter, page: Any?) =
        extractor.search(query, filter, page).distinct()

    override suspend fun trending(page: Any?) =
        extractor.trending(page).distinct()

    // Each section is deduplicated on its own, so one URL can still appear in two different
    // sections.
    override suspend fun musicHome(): List<MediaSection> =
        extractor.musicHome().map { section ->
            section.copy(items = section.items.distinctBy { it.url })
        }

    override suspend fun mix(url: String) = Page(details(url).related)

    override suspend fun comments(url: String, page: Any?) =
        extractor.comments(url, page)

    override suspend fun channel(url: String, page: Any?) =
        extractor.channel(url, page).let { it.copy(videos = it.videos.distinct()) }

    override suspend fun channelTab(url: String, tab: ChannelTab, page: Any?) =
        extractor.channelTab(url, tab, page).distinct()

    override suspend fun playlist(url: String, page: Any?) =
        extractor.playlist(url, page).let { it.copy(videos = it.videos.distinct()) }

    override fun canExtract(url: String) = extractor.canHandle(url)
    override fun linkKind(url: String) = extractor.linkKind(url)

    /** Recently fetched details are served from memory (keyed by URL).
     *  Entries expire after [CACHE_MS]. Failed lookups are never cached. */
    private val detailsCache = LruCache<String, Pair<Long, VideoDetails>>(30)

    // Keeps the first item for each URL, in order; for example, URLs a, b, a become a, b.
    private fun Page<MediaItem>.distinct() = copy(items = items.distinctBy { it.url })

    override suspend fun details(url: String, forceRefresh: Boolean): VideoDetails {
        val now = System.currentTimeMillis()
        // A forced refresh skips only the read; the new result still replaces the cached entry.
        if (!forceRefresh) {
            detailsCache.get(url)?.let { (at, cached) ->
                if (now - at < CACHE_MS) return cached
            }
        }
        val d = try {
            extractor.details(url).let { it.copy(related = it.related.distinctBy { r -> r.url }) }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine does not trigger the
            // fallback.
            if (e is CancellationException) throw e
            // Last-resort fallback to the universal extractor.
            fromUniversal(url) ?: throw e
        }
        // The timestamp comes from before the fetch, so the entry's age includes the fetch time.
        detailsCache.put(url, now to d)
        return d
    }

    /**
     * Best-effort details from the universal downloader backend: the highest muxed
     * video option and the best audio-only option. Returns null when the fallback is
     * unavailable, fails, or yields no options.
     */
    private suspend fun fromUniversal(url: String): VideoDetails? {
        val page = runCatching { fallback()?.extract(url) }.getOrNull()
            ?.takeIf { it.options.isNotEmpty() } ?: return null
        // Muxed means a video option without a separate audio URL; the greatest height wins, and
        // the value is null if there is none.
        val muxed = page.options.filter { it.kind == FormatKind.VIDEO && it.audioUrl == null }
            .maxByOrNull { it.height }
        // Options flagged for audio extraction are excluded; the highest bitrate wins.
        val audioOnly = page.options.filter { it.kind == FormatKind.AUDIO && !it.extractAudio }
            .maxByOrNull { it.bitrate }
        // -1 marks an unknown duration or count.
        return VideoDetails(
            item = MediaItem(
                url = url,
                title = page.title,
                thumbnail = page.thumbnail,
                durationSec = page.durationSec?.toLong() ?: -1,
            ),
            description = "",
            likeCount = -1,
            uploaderSubscriberCount = -1,
            null,
            streamUrl = muxed?.url,
            streamMime = muxed?.mimeType,
            null,
            null,
            audioUrl = audioOnly?.url,
            options = page.options,
            related = emptyList(),
            null,
        )
    }

    private companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
         */
        const val CACHE_MS = 30 * 60 * 1000L
    }
}
