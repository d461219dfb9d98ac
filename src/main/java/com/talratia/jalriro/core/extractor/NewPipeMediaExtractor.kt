/*
 * Adapts the NewPipe Extractor library to the app's MediaExtractor interface. It routes each URL
 * to a streaming service by host, runs the library's blocking calls on the IO dispatcher through
 * io, and maps library results into app models: MediaItem, DownloadOption, Comment and
 * SubtitleTrack. Paged calls take null for the first page and afterwards the opaque nextPage from
 * the previous Page, or a MultiPage for trending. The library is configured globally in init, so
 * an instance must exist before any call, and setRegion changes that same global localization.
 * Channel lookups share the channelInfos cache.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.common.DeviceCodecs
import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.model.ChannelDetails
import com.talratia.jalriro.core.model.Chapter
import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.Comment
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.MediaSection
import com.talratia.jalriro.core.model.Page
import com.talratia.jalriro.core.model.PlaylistDetails
import com.talratia.jalriro.core.model.SearchFilter
import com.talratia.jalriro.core.model.SubtitleTrack
import com.talratia.jalriro.core.model.VideoDetails
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo
import org.schabi.newpipe.extractor.comments.CommentsInfo
import org.schabi.newpipe.extractor.comments.CommentsInfoItem
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * [MediaExtractor] backed by the NewPipe Extractor library, doing its requests through the
 * given OkHttp client.
 *
 * Handles youtube.com / youtu.be and also soundcloud.com, bandcamp.com and media.ccc.de via
 * the extractor's service framework. Streams are mapped into [DownloadOption]s.
 */
@Suppress("TooManyFunctions")
internal class NewPipeMediaExtractor(
    client: OkHttpClient,
    language: String = Locale.getDefault().language.takeIf { it.isNotBlank() } ?: "en",
    country: String = Locale.getDefault().country.takeIf { it.isNotBlank() } ?: "US",
) : MediaExtractor {

    // Fallback service for any host serviceByHost does not recognise, and the only source of the
    // kiosks used by trending.
    internal val yt: StreamingService = ServiceList.YouTube

    init {
        // NewPipe.init is a static call, so every instance reconfigures the same process-wide
        // downloader and localization, and the last instance constructed wins.
        NewPipe.init(
            OkHttpDownloader(client),
            Localization(language, country),
            ContentCountry(country),
        )
    }

    /** The service that should handle a given URL, by host. YouTube is the default. */
    internal fun serviceFor(url: String): StreamingService = serviceByHost(url) ?: yt

    /** The service matching the URL's host (youtube.com and youtu.be both map to YouTube),
     *  or null for other hosts. */
    private fun serviceByHost(url: String): StreamingService? {
        // A URL whose host cannot be read matches no service, so serviceFor falls back to YouTube
        // for it.
        val host = Urls.host(url) ?: return null
        // Matches the exact domain or any subdomain. "m.youtube.com" matches "youtube.com", but
        // "notyoutube.com" does not, because the suffix must include the dot.
        fun on(domain: String) = host == domain || host.endsWith(".$domain")
        return when {
            on("youtube.com") || on("youtu.be") -> yt
            on("soundcloud.com") -> ServiceList.SoundCloud
            on("bandcamp.com") -> ServiceList.Bandcamp
            on("media.ccc.de") -> ServiceList.MediaCCC
            else -> null
        }
    }

    // Uses the same exact-or-subdomain rule as serviceByHost, over NATIVE_HOSTS. The two lists
    // must name the same domains or canHandle and linkKind will disagree with routing.
    private fun isNativeHost(url: String): Boolean {
        val host = Urls.host(url) ?: return false
        return NATIVE_HOSTS.any { host == it || host.endsWith(".$it") }
    }

    // Both conditions must hold: a known host and a link type the service recognises. Any
    // exception while the library parses the URL counts as "cannot handle".
    override fun canHandle(url: String): Boolean = isNativeHost(url) && runCatching {
        val type = serviceByHost(url)?.getLinkTypeByUrl(url)
        type != null && type != StreamingService.LinkType.NONE
    }.getOrDefault(false)

    // Returns null for foreign hosts and for native URLs the library does not classify as stream,
    // channel or playlist, for example a search page.
    override fun linkKind(url: String): ItemKind? {
        // A URL carrying a YouTube video id is always treated as a single video.
        if (Urls.youtubeVideoId(url) != null) return ItemKind.VIDEO
        // Only delegate to NewPipe on hosts handled natively.
        if (!isNativeHost(url)) return null
        // A parsing exception yields null rather than propagating to the caller.
        return runCatching {
            when (serviceByHost(url)?.getLinkTypeByUrl(url)) {
                StreamingService.LinkType.STREAM -> ItemKind.VIDEO
                StreamingService.LinkType.CHANNEL -> ItemKind.CHANNEL
                StreamingService.LinkType.PLAYLIST -> ItemKind.PLAYLIST
                else -> null
            }
        }.getOrNull()
    }

    // The query is passed to serviceFor as if it were a URL, so plain text such as "lofi beats"
    // matches no host and gets YouTube suggestions. A missing suggestion extractor or a failed
    // request yields an empty list.
    override suspend fun suggestions(query: String): List<String> = io {
        val ext = serviceFor(query).suggestionExtractor ?: return@io emptyList()
        runCatching { ext.suggestionList(query) }.getOrDefault(emptyList())
    }

    /** Set the extractor localization (language + content country). */
    fun setRegion(language: String, country: String) {
        // Replaces the global localization set in init, so it affects every later request from any
        // instance.
        NewPipe.setupLocalization(Localization(language, country), ContentCountry(country))
    }

    /** Search with the NewPipe content filters for [filter], one page at a time. */
    override suspend fun search(query: String, filter: SearchFilter, page: Any?): Page<MediaItem> = io {
        // Service choice follows the query text, as in suggestions, so ordinary search terms go to
        // YouTube.
        val svc = serviceFor(query)
        // The empty string is the sort filter, so results use the service's default order.
        val handler = svc.searchQHFactory.fromQuery(query, filter.contentFilters(), "")
        // Page must be null or the library Page taken from an earlier result's nextPage. Anything
        // else fails the cast with ClassCastException.
        if (page == null) {
            val info = SearchInfo.getInfo(svc, handler)
            Page(info.relatedItems.mapNotNull { it.toItem() }, info.nextPage)
        } else {
            val more = SearchInfo.getMoreItems(svc, handler, page as org.schabi.newpipe.extractor.Page)
            Page(more.items.mapNotNull { it.toItem() }, more.nextPage)
        }
    }

    /** Homepage feed: fetch the available YouTube kiosks and interleave one item from each so
     *  the feed is varied. Paginates every kiosk that still has a next page. */
    override suspend fun trending(page: Any?): Page<MediaItem> = withContext(Dispatchers.IO) {
        // Kiosks come only from YouTube, regardless of region or other services.
        val kiosks = yt.kioskList
        val allKiosks = kiosks.availableKiosks.toList()
        val results = if (page == null) {
            // Kiosks are fetched concurrently. A kiosk that throws becomes null and is dropped, so
            // one failure does not sink the feed.
            allKiosks.map { id ->
                async {
                    runCatching {
                        // The extractor must run fetchPage before initialPage can be read.
                        val kiosk = kiosks.getExtractorById(id, null)
                        kiosk.fetchPage()
                        val first = kiosk.initialPage
                        Triple(id, first.items.mapNotNull { it.toItem() }, first.nextPage)
                    }.getOrNull()
                }
            }.awaitAll().filterNotNull()
        } else {
            // Later pages must be the MultiPage returned earlier. It carries a next-page token for
            // each kiosk that still had one.
            val multi = page as MultiPage
            multi.pages.map { (id, pg) ->
                async {
                    runCatching {
                        // Each kiosk resumes from its own token, so kiosks that ran out are no
                        // longer requested.
                        val more = kiosks.getExtractorById(id, pg).getPage(pg)
                        Triple(id, more.items.mapNotNull { it.toItem() }, more.nextPage)
                    }.getOrNull()
                }
            }.awaitAll().filterNotNull()
        }
        // Only the first page fails hard. If every kiosk fails on a later page, the result is an
        // empty page with no next, which ends paging.
        if (page == null && results.isEmpty()) error("Couldn't load trending videos")
        // Interleave: one item from each kiosk per round, dropping Shorts/short-form content.
        val columns = results.map { (_, items, _) -> items.filter { !it.isShort } }
        // Round-robin by index. Columns [a1,a2,a3] and [b1] give a1, b1, a2, a3, and shorter
        // columns are skipped once exhausted.
        val mixed = buildList {
            var idx = 0
            while (columns.any { idx < it.size }) {
                for (col in columns) col.getOrNull(idx)?.let { add(it) }
                idx++
            }
        }
        // Only kiosks with a further page stay in the map. An empty map becomes a null next page,
        // which tells the caller there is nothing more.
        val next = results.mapNotNull { (id, _, np) -> np?.let { id to it } }.toMap()
        // distinctBy keeps the first occurrence, so a video shown by two kiosks stays at its
        // earliest interleaved position.
        Page(mixed.distinctBy { it.url }, if (next.isEmpty()) null else MultiPage(next))
    }

    /** Music home as sectioned shelves, built from a fixed set of search queries resolved in
     *  parallel; empty shelves are dropped. */
    override suspend fun musicHome(): List<MediaSection> = coroutineScope {
        // Titles double as the search queries, so renaming a shelf changes what it contains.
        val queries = listOf(
            "Top hits" to SearchFilter.MUSIC,
            "Trending community playlists" to SearchFilter.PLAYLISTS,
            "Bollywood hits" to SearchFilter.PLAYLISTS,
            "Romantic songs" to SearchFilter.MUSIC,
            "Lofi & chill" to SearchFilter.PLAYLISTS,
            "Ghazal & Sufi essentials" to SearchFilter.PLAYLISTS,
            "Workout music" to SearchFilter.PLAYLISTS,
        )
        // Each shelf is a full first-page search run concurrently. A failing search drops only its
        // own shelf, and the shelf order follows the list.
        queries.map { (title, filter) ->
            async {
                runCatching {
                    MediaSection(title, search(title, filter, null).items)
                }.getOrNull()
            }
        }.awaitAll().filterNotNull().filter { it.items.isNotEmpty() }
    }

    // Maps a kiosk id to that kiosk's next-page token, so one opaque page value can resume several
    // kiosks at once.
    private data class MultiPage(val pages: Map<String, org.schabi.newpipe.extractor.Page>)

    /** Reduce any video URL to a canonical watch URL. */
    internal fun canonicalStreamUrl(url: String): String {
        /**
         * Any URL that yields a YouTube video id collapses to the plain watch form, which drops
         * extra query parameters such as timestamps or playlist ids.
         */
        Urls.youtubeVideoId(url)?.let { return "https://www.youtube.com/watch?v=$it" }
        // Non-YouTube: rebuild the canonical URL through the matching service's link handler.
        val svc = serviceFor(url)
        /**
         * The id is extracted and turned back into a URL by the same service's stream link
         * handler. If either step throws, the input URL is returned unchanged.
         */
        return runCatching {
            val lh = svc.streamLHFactory.fromId(svc.streamLHFactory.getId(url))
            lh.url
        }.getOrDefault(url)
    }

    /**
     * Turns a stream URL into a VideoDetails by fetching NewPipe's StreamInfo and choosing the
     * playback sources from it. All of the work runs inside io, so the blocking extractor calls happen
     * on the IO dispatcher. The result offers a direct progressive URL, separate audio, and HLS or
     * DASH manifests, and gives live streams no quality options.
     */
    override suspend fun details(url: String): VideoDetails = io {
        val svc = serviceFor(url)
        // The URL is canonicalised before fetching, and the service is resolved from the raw URL
        // beforehand.
        val info = StreamInfo.getInfo(svc, canonicalStreamUrl(url))
        val isLive = info.streamType == StreamType.LIVE_STREAM ||
            info.streamType == StreamType.AUDIO_LIVE_STREAM
        // Only direct URLs that carry both audio and video are kept, and the tallest MP4 wins. For
        // example, MP4 360p and WebM 720p gives the 360p MP4. The tallest stream of any format is used
        // only when no MP4 exists.
        val bestProgressive = info.videoStreams
            .filter { it.isUrl() && !it.isVideoOnly }
            .let { list -> list.filter { it.format == MediaFormat.MPEG_4 }.maxByOrNull { it.height } ?: list.maxByOrNull { it.height } }
        val bestAudio = info.audioStreams.filter { it.isUrl() }.bestM4a()

        // Blank HLS or DASH URLs become null. Any exception while reading streamSegments counts as no
        // segments, so chapters then come from the description, with the duration converted from
        // seconds to milliseconds.
        VideoDetails(
            item = MediaItem(
                info.url,
                info.name,
                info.thumbnails.best(),
                info.uploaderName ?: "",
                info.uploaderUrl,
                info.uploaderAvatars.best(),
                info.duration,
                info.viewCount,
                info.uploadDate?.offsetDateTime()?.let { relativeTime(it) } ?: info.textualUploadDate,
                isLive,
            ),
            description = info.description?.content.orEmpty(),
            likeCount = info.likeCount,
            uploaderSubscriberCount = info.uploaderSubscriberCount,
            uploadDate = info.uploadDate?.offsetDateTime()?.let { relativeTime(it) } ?: info.textualUploadDate,
            streamUrl = bestProgressive?.content,
            streamMime = bestProgressive?.format?.mimeType,
            hlsUrl = info.hlsUrl?.takeIf { it.isNotBlank() },
            dashMpdUrl = info.dashMpdUrl?.takeIf { it.isNotBlank() },
            audioUrl = bestAudio?.content,
            options = if (isLive) emptyList() else buildOptions(info),
            related = info.relatedItems.mapNotNull { it.toItem() },
            channelUrl = info.uploaderUrl,
            subtitles = subtitlesOf(info),
            // Platform segments are used when there are at least two; otherwise
            // chapters are parsed from the description timestamps.
            chapters = runCatching { info.streamSegments.map { Chapter(it.title, it.startTimeSeconds * 1000L) } }
                .getOrDefault(emptyList())
                .takeIf { it.size >= 2 }
                ?: Chapters.fromDescription(
                    info.description?.content.orEmpty(),
                    durationMs = info.duration * 1000,
                ),
        )
    }

    internal fun subtitlesOf(info: StreamInfo): List<SubtitleTrack> = info.subtitles
        // Keep only URL tracks that actually carry a URL.
        .filter { it.isUrl() && !it.content.isNullOrBlank() }
        // One track per language and auto-generated flag.
        .distinctBy { it.languageTag to it.isAutoGenerated() }
        .sortedWith(compareBy({ it.isAutoGenerated() }, { it.getDisplayLanguageName() }))
        .map { track ->
            val lang = track.getDisplayLanguageName()?.takeIf { it.isNotBlank() } ?: track.languageTag
            // Force WebVTT format.
            val url = vttUrl(track.content)
            SubtitleTrack(track.languageTag, if (track.isAutoGenerated) "$lang (auto-generated)" else lang, url, autoGenerated = track.isAutoGenerated)
        }

    /** Return the subtitle URL forced to WebVTT format. */
    private fun vttUrl(url: String): String =
        if (Regex("[?&]fmt=").containsMatchIn(url)) url.replace(Regex("([?&]fmt=)[^&]*"), "${'$'}1vtt")
        else url + (if ('?' in url) "&" else "?") + "fmt=vtt"

    // Builds the download menu: up to three audio options first, then one video option per
    // resolution in ascending order.
    internal fun buildOptions(info: StreamInfo): List<DownloadOption> {
        // Codec preference, lower is better; 9 marks streams that are skipped.
        fun rank(v: VideoStream): Int {
            // A missing codec becomes the empty string, so only the MPEG-4 format check can still
            // rank it.
            val c = v.codec?.lowercase() ?: ""
            return when {
                // A stream with no codec string but MPEG-4 format is treated as H.264.
                c.startsWith("avc") || (c.isEmpty() && v.format == MediaFormat.MPEG_4) -> 0 // H.264
                c.startsWith("vp9") || c.startsWith("vp09") -> 1
                c.startsWith("av01") && DeviceCodecs.canDecodeAv1 -> 2 // AV1 only if the device can decode it
                else -> 9
            }
        }

        // The output order is audio options in insertion order, followed by video options sorted
        // by height.
        val options = mutableListOf<DownloadOption>()

        // --- Audio Options ---
        val audios = info.audioStreams.filter { it.isUrl() }

        // M4A, by bitrate
        val m4a = audios.filter { it.format == MediaFormat.M4A }.sortedWith(AudioBitrateOrder1())

        // WebM / Opus, by bitrate
        val opus = audios.filter {
            // All three WebM and Opus audio formats are pooled, so only the single highest-bitrate
            // one among them is offered.
            it.format == MediaFormat.WEBMA || it.format == MediaFormat.WEBMA_OPUS ||
                it.format == MediaFormat.OPUS
        }.sortedWith(AudioBitrateOrder2())

        // Up to two M4A options
        m4a.lastOrNull()?.let {
            // The highest-bitrate M4A is offered first, with no label.
            options += it.toOption(
                "Fast",
                "M4A (${it.kbps()}K), best for mobile play",
                label = null,
            )
        }
        // The lowest-bitrate M4A is added only when there are at least two, so one stream is never
        // listed twice.
        m4a.firstOrNull()?.takeIf { m4a.size > 1 }?.let {
            options += it.toOption(
                "M4A (${it.kbps()}K)",
                "Smaller AAC audio, supported everywhere",
                label = "Low",
            )
        }

        // One Opus option
        opus.lastOrNull()?.let {
            options += it.toOption(
                "Opus (${it.kbps()}K)",
                "High efficiency audio for Bluetooth speakers, phones, cars",
                label = null,
            )
        }

        // --- Video Options ---
        val muxed = info.videoStreams.filter {
            // Muxed MP4 streams already contain audio, so they need no merge.
            it.isUrl() && !it.isVideoOnly && it.format == MediaFormat.MPEG_4
        }
        // Video-only streams are paired with this audio. When no M4A stream exists, no video-only
        // options are produced at all.
        val bestAudio = m4a.lastOrNull()
        // Streams ranked 9 are dropped here, so AV1 appears only on devices that can decode it.
        val videoOnly = info.videoOnlyStreams.filter {
            it.isUrl() && rank(it) < 9 // only codecs ranked as playable
        }

        // Keyed by raw stream height, and insertion runs muxed first. At any height a muxed stream
        // wins over a merged video-only one.
        val byHeight = LinkedHashMap<Int, DownloadOption>()
        // Muxed streams are converted with no audio, so audioSizeBytes becomes -1. A later
        // muxed stream at the same height overwrites an earlier one.
        muxed.forEach { byHeight[it.height] = it.toOption(null, 0L) }
        if (bestAudio != null) {
            // Video-only streams only fill heights that muxed streams left empty.
            videoOnly.groupBy { it.height }.forEach { (h, list) ->
                if (h !in byHeight) {
                    // Prefer the more compatible codec (AVC > VP9 > AV1), then the highest fps
                    val v = list.sortedWith(
                        compareBy({ rank(it) }, { -it.fps }),
                    ).first()
                    // Every merged option shares the same best M4A audio, and its size is recorded
                    // for the total download estimate.
                    byHeight[h] = v.toOption(bestAudio, bestAudio.size())
                }
            }
        }
        // Sorting uses DownloadOption.height, which is the smaller dimension, not the map key.
        options += byHeight.values.sortedWith(HeightOrder())

        return options
    }

    // The id combines itag, bitrate and format suffix, so two streams with the same itag but
    // different bitrates stay distinct.
    private fun AudioStream.toOption(title: String, info: String, label: String?) =
        DownloadOption(
            id = "a$itag$averageBitrate${format?.suffix}",
            kind = FormatKind.AUDIO,
            title = title,
            info = info,
            ext = if (format == MediaFormat.M4A) "m4a" else "webm",
            mimeType = if (format == MediaFormat.M4A) "audio/mp4" else "audio/webm",
            url = content,
            sizeBytes = size(),
            bitrate = averageBitrate,
            label = label,
        )

    // Audio may be null for muxed streams. AudioSize is only used when audio is present.
    private fun VideoStream.toOption(audio: AudioStream?, audioSize: Long): DownloadOption {
        // Use smaller dimension to correctly identify resolution in portrait/rotated videos
        val res = if (width in 1 until height) width else height
        // Landscape 1920x1080 gives res 1080 because width is not below height. Portrait 1080x1920
        // also gives 1080. A zero width falls back to height.
        val q = "${res}p"
        val title = when {
            res <= 360 -> "Fast (${q})"
            res <= 480 -> "Standard (${q})"
            res <= 720 -> "High quality (${q})"
            res <= 1080 -> "Full HD (${q})"
            res <= 1440 -> "2K (${q})"
            else -> "4K (${q})"
        }
        val desc = when {
            res <= 240 -> "Poor video quality"
            res <= 360 -> "Normal quality, saves data"
            res <= 480 -> "Good quality"
            res <= 720 -> "HD quality"
            else -> "Best quality, larger file"
        }

        // The id uses the raw height while height is res, so a portrait and a landscape stream
        // with the same res get different ids. High frame rates append a suffix, for example 60
        // gives " · 60fps".
        return DownloadOption(
            id = "v$itag$height",
            kind = FormatKind.VIDEO,
            title = title,
            info = desc + if (fps > 30) " · ${fps}fps" else "",
            ext = "mp4",
            mimeType = "video/mp4",
            url = content,
            audioUrl = audio?.content,
            sizeBytes = size(),
            audioSizeBytes = if (audio != null) audioSize else -1,
            height = res,
            label = if (res <= 240) "Low" else if (res >= 1080) "HD" else null,
        )
    }

    // A non-positive averageBitrate falls back to bitrate divided by 1000, so 128000 gives 128.
    private fun AudioStream.kbps(): Int =
        if (averageBitrate > 0) averageBitrate else bitrate / 1000

    // Content length from the itag item; unknown = -1.
    private fun AudioStream.size(): Long = itagItem?.contentLength?.takeIf { it > 0 } ?: -1
    // The same rule as for audio: a missing itag item or a non-positive length both give -1.
    private fun VideoStream.size(): Long = itagItem?.contentLength?.takeIf { it > 0 } ?: -1

    /** Highest-bitrate M4A stream, else the highest-bitrate stream of any format. */
    internal fun List<AudioStream>.bestM4a(): AudioStream? =
        filter { it.format == MediaFormat.M4A }.maxByOrNull { it.averageBitrate }
            ?: maxByOrNull { it.averageBitrate }

    // The URL is canonicalised first, so variants of one video resolve to the same comment source.
    override suspend fun comments(url: String, page: Any?): Page<Comment> = io {
        val svc = serviceFor(url)
        val src = canonicalStreamUrl(url)
        // Page follows the same rule as search: null for the first page, else the library Page
        // from nextPage.
        if (page == null) {
            val info = CommentsInfo.getInfo(svc, src)
            Page(info.relatedItems.map { it.toComment() }, info.nextPage)
        } else {
            // getMoreItems needs the CommentsInfo, so fetch it again.
            val info = CommentsInfo.getInfo(svc, src)
            // A wrong page type fails the cast. The info fetched just above supplies the context
            // the library needs.
            val more = CommentsInfo.getMoreItems(svc, info, page as org.schabi.newpipe.extractor.Page)
            Page(more.items.map { it.toComment() }, more.nextPage)
        }
    }

    // Text cleaning example: "a<br>b <b>c</b>" becomes "a\nb c" before entities are decoded. A
    // missing author becomes the empty string.
    private fun CommentsInfoItem.toComment() = Comment(
        author = uploaderName ?: "",
        avatar = uploaderAvatars.best(),
        // Keep the line breaks, drop the tags, then decode entities (like &#39;).
        text = WebMediaFinder.decodeEntities(
            commentText?.content.orEmpty()
                .replace(Regex("<br\\s*/?>"), "\n")
                .replace(Regex("<[^>]+>"), ""),
        ),
        likes = likeCount,
        time = textualUploadDate,
        replies = replyCount,
        replyPage = replies,
    )

    /** ChannelInfo holds the tab descriptors, so we fetch it once per channel and reuse it. */
    private val channelInfos: MutableMap<String, ChannelInfo> =
        Collections.synchronizedMap(ChannelInfoCache())

    // The cache key is the exact URL string, so two spellings of the same channel are fetched and
    // stored separately. The cache keeps the eight channels used last.
    internal fun channelInfo(url: String): ChannelInfo =
        channelInfos.getOrPut(url) { ChannelInfo.getInfo(serviceFor(url), url) }

    /**
     * Builds a channel's details by loading the channel info, paging the videos of its first tab and
     * listing the tabs it offers. Without a token it fetches everything fresh; with one it fetches the
     * next page.
     */
    // Channel loading runs on the IO dispatcher.
    // `page` is the extractor's next-page token; null loads the first page and refreshes the cached channel info.
    override suspend fun channel(url: String, page: Any?): ChannelDetails =
        io {
            val service = serviceFor(url)
            // Only a first-page call stores fresh info in channelInfos; a later page goes through
            // channelInfo(url) instead.
            val info =
                if (page == null) ChannelInfo.getInfo(service, url).also { channelInfos[url] = it }
                else channelInfo(url)
            val item = MediaItem(info.url, info.name, info.avatars.best(), info.name,
                kind = ItemKind.CHANNEL, subscriberCount = info.subscriberCount)
            // Videos come from the first tab only, and a channel with no tabs gets an empty page.
            val handler = info.tabs.firstOrNull()
            val videos = when {
                handler == null -> Page(emptyList())
                page == null -> ChannelTabInfo.getInfo(service, handler).let { tab ->
                    Page(tab.relatedItems.mapNotNull { it.toItem() }, tab.nextPage)
                }
                else -> ChannelTabInfo.getMoreItems(service, handler, page as org.schabi.newpipe.extractor.Page).let { page ->
                    Page(page.items.mapNotNull { it.toItem() }, page.nextPage)
                }
            }
            // tabs maps each tab's first content filter through tabOf, dropping unmapped filters
            // and duplicates.
            ChannelDetails(
                item = item,
                banner = info.banners.best(),
                description = info.description,
                videos = videos,
                tabs = info.tabs.mapNotNull { it.contentFilters.firstOrNull()?.let(this::tabOf) }.distinct(),
            )
        }

    override suspend fun channelTab(url: String, tab: ChannelTab, page: Any?): Page<MediaItem> = io {
        val svc = serviceFor(url)
        // A tab is matched by mapping its first content filter through tabOf. A channel without
        // the requested tab yields an empty page instead of an error.
        val tabInfo = channelInfo(url).tabs
            .firstOrNull { t -> t.contentFilters.firstOrNull()?.let(::tabOf) == tab }
            ?: return@io Page(emptyList())
        // The tab descriptor comes from the cached ChannelInfo, so paging a tab does not refetch
        // the channel.
        if (page == null) {
            val info = ChannelTabInfo.getInfo(svc, tabInfo)
            Page(info.relatedItems.mapNotNull { it.toItem() }, info.nextPage)
        } else {
            val more = ChannelTabInfo.getMoreItems(svc, tabInfo, page as org.schabi.newpipe.extractor.Page)
            Page(more.items.mapNotNull { it.toItem() }, more.nextPage)
        }
    }

    /** Map a NewPipe content filter ("playlists", "livestreams", …) to our tab enum. */
    internal fun tabOf(filter: String): ChannelTab? = when (filter) {
        "videos" -> ChannelTab.VIDEOS; "shorts" -> ChannelTab.SHORTS
        "livestreams" -> ChannelTab.LIVE; "playlists" -> ChannelTab.PLAYLISTS
        "albums" -> ChannelTab.RELEASES; else -> null
    }

    /**
     * Fetches a playlist's header and first items with NewPipe's PlaylistInfo, or a later page of
     * items when a page token is given. Each returned Page carries the NewPipe nextPage to pass back
     * as the token.
     */
    // Playlist loading runs on the IO dispatcher, following the same pattern as details and
    // channel.
    override suspend fun playlist(url: String, page: Any?): PlaylistDetails = io {
        val svc = serviceFor(url)
        // A null token means the first request, and only this branch builds the full header.
        if (page == null) {
            val info = PlaylistInfo.getInfo(svc, url)
            val header = MediaItem(
                url = info.url, title = info.name, thumbnail = info.thumbnails.best(),
                uploader = info.uploaderName ?: "", kind = ItemKind.PLAYLIST,
                streamCount = info.streamCount,
            )
            PlaylistDetails(
                header,
                com.talratia.jalriro.core.model.Page(
                    info.relatedItems.mapNotNull { it.toItem() },
                    info.nextPage,
                ),
            )
        } else {
            // A non-null token must be a NewPipe Page from an earlier result, or this cast throws.
            val more = PlaylistInfo.getMoreItems(svc, url, page as org.schabi.newpipe.extractor.Page)
            // Later pages carry only a placeholder header, with the URL as id and an empty title.
            PlaylistDetails(
                MediaItem(url = url, title = "", kind = ItemKind.PLAYLIST),
                com.talratia.jalriro.core.model.Page(
                    more.items.mapNotNull { it.toItem() },
                    more.nextPage,
                ),
            )
        }
    }

    // ---------- InfoItem → MediaItem mapping ----------

    internal fun InfoItem.toItem(): MediaItem? = when (this) {
        is StreamInfoItem -> MediaItem(
            url = url, title = name, thumbnail = thumbnails.best(),
            uploader = uploaderName ?: "", uploaderUrl = uploaderUrl,
            uploaderAvatar = uploaderAvatars.best(),
            durationSec = duration, viewCount = viewCount, uploadDate = textualUploadDate,
            isLive = streamType == StreamType.LIVE_STREAM || streamType == StreamType.AUDIO_LIVE_STREAM,
            isShort = isShortFormContent,
            publishedAt = runCatching {
                // The parsed upload date is preferred. If it is missing or conversion throws, the
                // textual date is parsed by Format.publishedAt instead.
                uploadDate?.offsetDateTime()?.toInstant()?.toEpochMilli()
            }.getOrNull() ?: Format.publishedAt(textualUploadDate),
        )
        is ChannelInfoItem -> MediaItem(
            url = url, title = name, thumbnail = thumbnails.best(),
            kind = ItemKind.CHANNEL,
            subscriberCount = subscriberCount,
            streamCount = streamCount,
            channelDescription = description,
        )
        is PlaylistInfoItem -> MediaItem(
            url = url, title = name, thumbnail = thumbnails.best(),
            uploader = uploaderName ?: "",
            kind = ItemKind.PLAYLIST,
            streamCount = streamCount,
        )
        else -> null
    }

    /** Pick the largest image URL NewPipe offers. */
    internal fun List<Image>.best(): String? =
        maxByOrNull {
            // Use the height when known, else estimate from the resolution level.
            if (it.height > 0) it.height else it.estimatedResolutionLevel.ordinal * 100
        }?.url

    /** Runs blocking NewPipe calls off the main thread. */
    internal suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /** Compact relative time ("2 years ago") for an upload date; "Upcoming" for future dates. */
    internal fun relativeTime(t: OffsetDateTime): String {
        // Pluralises except for exactly one, so p(1,"hour") is "1 hour ago" and p(3,"day") is "3
        // days ago".
        fun p(n: Long, unit: String) = "$n $unit" + (if (n == 1L) "" else "s") + " ago"

        // Measured against the device clock, so a future date gives a negative duration.
        val d = Duration.between(t, OffsetDateTime.now())
        if (d.isNegative) return "Upcoming"
        val days = d.toDays()
        return when {
            // Anything under a minute is raised to 1, so 20 seconds ago reads "1 minute ago".
            d.toMinutes() < 60 -> p(d.toMinutes().coerceAtLeast(1), "minute")
            d.toHours() < 24 -> p(d.toHours(), "hour")
            days < 7 -> p(days, "day")
            // Weeks, months and years use whole division: 20 days gives 2 weeks, 45 days gives 1
            // month, and 400 days gives 1 year.
            days < 30 -> p(days / 7, "week")
            days < 365 -> p(days / 30, "month")
            else -> p(days / 365, "year")
        }
    }

    // NATIVE_HOSTS gates canHandle and linkKind and must list the same domains that serviceByHost
    // routes.
    private companion object {
        /** Hosts handled natively. */
        val NATIVE_HOSTS = listOf(
            "youtube.com", "youtu.be", "soundcloud.com", "bandcamp.com", "media.ccc.de",
        )
    }
}
