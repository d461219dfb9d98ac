/*
 * Drives a download sheet. load turns a SheetTarget into the SheetUi state held in _ui, and the UI
 * reads that state through ui. The state is filled in one of three ways: directly from the target,
 * by running extractors and a stream resolver, or by resolving a page link. Two collectors started
 * in init watch every emitted state: one fills in missing HTTP file sizes and writes them back,
 * the other sends one failure event per target whose load ended with an error and no options.
 * existing, download and downloadItems build requests from the current state and pass them to
 * DownloadManager.
 *
 * Helpers for the download sheet that format and parse clip times, narrow a DownloadRequest to a
 * chosen range, and build the choices for photo posts. Text parsed by parseClipTime gives the
 * range that clipRequest combines with the picked option, scaling its sizes by the clip's share of
 * the full duration. photoPostOptions works on its own and only builds DownloadOption values.
 */
package com.talratia.jalriro.core.downloadsheet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.analytics.Analytics
import com.talratia.jalriro.core.common.DownloadStats
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.extractor.FacebookReader
import com.talratia.jalriro.core.extractor.StreamResolver
import com.talratia.jalriro.core.extractor.UniversalExtractor
import com.talratia.jalriro.core.extractor.WebMediaFinder
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.DownloadRequest
import com.talratia.jalriro.core.model.DownloadTask
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.StreamProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.ranges.LongRange

/** Resizes, resolves, and submits a download sheet's options. */
class DownloadSheetViewModel(
    private val media: MediaRepository,
    private val downloads: DownloadManager,
    private val web: WebMediaFinder,
    private val resolver: StreamResolver,
    private val universal: UniversalExtractor,
    private val analytics: Analytics,
    private val http: OkHttpClient,
    private val links: LinkResolver,
) : ViewModel() {

    private val _ui = MutableStateFlow(SheetUi())
    val ui: StateFlow<SheetUi> = _ui
    /**
     * Holds the coroutine of the load in progress, so a later load can cancel it before its result
     * overwrites the new target's state.
     */
    private var job: Job? = null
    /**
     * Option ids whose sizes have already been queried for the loaded target, so re-emissions,
     * including the one caused by writing the sizes back, don't query them again. A lookup that
     * returned -1 is not retried until another target is loaded, which clears the set.
     */
    private val sizeChecked = mutableSetOf<String>()
    /** Target we've already reported a find-failure for (dedupe). */
    private var reportedFor: SheetTarget? = null

    init {
        // Resolve unknown download sizes in the background.
        viewModelScope.launch {
            // StateFlow collection suspends during the lookups below, so states emitted meanwhile
            // are conflated and only the latest is checked afterwards.
            _ui.collect { s ->
                val missing = s.options.filter {
                    // Only HTTP options qualify: either the main size is unknown, or a separate
                    // audio track exists and its size is unknown.
                    it.protocol == StreamProtocol.HTTP &&
                        (it.sizeBytes <= 0 ||
                            (it.audioUrl != null && it.audioSizeBytes <= 0)) &&
                        it.id !in sizeChecked
                }
                if (missing.isEmpty()) return@collect
                sizeChecked += missing.map { it.id }
                // Each option's lookups run concurrently on the IO dispatcher, and the results are
                // keyed by id for the merge below.
                val sized = withContext(Dispatchers.IO) {
                    missing.map { o ->
                        async {
                            // Known sizes are kept and only non-positive ones trigger a network
                            // call; a failed call yields -1.
                            val total = o.sizeBytes.takeIf { it > 0 }
                                ?: remoteSize(o.url, s.headers)
                            // Without an audioUrl the existing audioSizeBytes is kept as is.
                            val audio = o.audioUrl?.let {
                                o.audioSizeBytes.takeIf { b -> b > 0 }
                                    ?: remoteSize(it, s.headers)
                            } ?: o.audioSizeBytes
                            o.copy(sizeBytes = total, audioSizeBytes = audio)
                        }
                    }.awaitAll().associateBy { it.id }
                }
                // Merges by id into the current options rather than the snapshot, so state changes
                // made during the lookups are not lost.
                _ui.update { cur ->
                    cur.copy(options = cur.options.map { sized[it.id] ?: it })
                }
            }
        }
        // Report a failed find once per loaded target.
        viewModelScope.launch {
            _ui.collect { s ->
                val target = loadedFor ?: return@collect
                // A failure means loading has finished with an error and no options, outside a
                // live stream. reportedFor stops repeat events for the same target, including
                // after retry.
                if (!s.loading && s.error != null && s.options.isEmpty() &&
                    !s.isLive && reportedFor != target
                ) {
                    reportedFor = target
                    analytics.event(
                        "download_failed",
                        mapOf(
                            "stage" to "find",
                            "reason" to DownloadStats.findReason(s.error),
                            "site" to (DownloadStats.site(s.pageUrl) ?: "unknown"),
                            "platform" to Urls.platformOf(s.pageUrl).name.lowercase(),
                        ),
                    )
                }
            }
        }
    }

    /** Best-effort remote file size via a 1-byte range GET + Content-Range. */
    private fun remoteSize(url: String, headers: Map<String, String>): Long = runCatching {
        // Asks for only the first byte. For example, a 206 reply with Content-Range "bytes
        // 0-0/52428800" gives 52428800.
        val req = Request.Builder().url(url).header("Range", "bytes=0-0").apply {
            // Caller headers are applied after Range, and OkHttp's header() replaces, so a
            // caller-supplied Range wins.
            headers.forEach { (k, v) -> header(k, v) }
        }.build()
        // Uses a derived client with a 6-second call timeout; any exception, including a timeout,
        // becomes -1 through getOrDefault.
        http.newBuilder().callTimeout(6, TimeUnit.SECONDS).build()
            .newCall(req).execute().use { r ->
                r.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
                    ?: r.body.contentLength().takeIf { r.code == 200 }
            } ?: -1L
    }.getOrDefault(-1L)

    /**
     * The last target passed to load; load and retry use it as a guard, and the failure reporter
     * uses it.
     */
    private var loadedFor: SheetTarget? = null

    /**
     * Load a target. Loading the same target again does nothing unless the
     * last attempt ended in an error.
     */
    fun load(target: SheetTarget) {
        // Reloading the same target after an error falls through and runs again.
        if (loadedFor == target && _ui.value.error == null) return
        loadedFor = target
        job?.cancel()
        sizeChecked.clear()
        when (target) {
            is SheetTarget.Direct -> {
                // Direct targets already carry their options, so the state is set at once and no
                // job is started.
                _ui.value = SheetUi(
                    loading = false,
                    title = target.title,
                    thumbnail = target.thumbnail,
                    pageUrl = target.pageUrl,
                    options = target.options,
                    headers = target.headers,
                    items = target.items,
                )
            }
            is SheetTarget.Sniffed -> {
                _ui.value = SheetUi(
                    loading = true,
                    title = target.title,
                    thumbnail = target.thumbnail,
                    durationSec = target.durationSec?.toLong() ?: -1,
                    pageUrl = target.pageUrl,
                )
                // For posts whose id FacebookReader can read, two extractions run concurrently:
                // one with no headers and one with the target's headers.
                job = viewModelScope.launch {
                    // Facebook videos: read the public and the signed-in page side by side.
                    val fbId = FacebookReader.videoId(target.pageUrl)
                    if (fbId != null) {
                        val public = async {
                            runCatching { universal.extract(target.pageUrl, emptyMap()) }
                                .getOrNull()?.takeIf { it.options.isNotEmpty() }
                        }
                        val signedIn = async {
                            runCatching { universal.extract(target.pageUrl, target.headers) }
                                .getOrNull()?.takeIf { it.options.isNotEmpty() }
                        }
                        // If the request with headers returns options, the one without headers
                        // gets at most 4000 ms; otherwise it is awaited in full.
                        val mine = signedIn.await()
                        // With a signed-in result at hand, wait only briefly for the public one.
                        val open = if (mine != null) withTimeoutOrNull(4000) { public.await() }
                        else public.await()
                        // Stops the header-less extraction if it is still running after a timeout.
                        public.cancel()
                        // The header-less result is preferred when both succeed.
                        val fb = open ?: mine
                        if (fb != null) {
                            // Generic titles are replaced with the last 8 characters of the id,
                            // e.g. id 1234567890123 gives "Facebook reel 67890123".
                            val title = (open?.title ?: fb.title).takeUnless(Urls::isGenericTitle)
                                ?: "Facebook reel ${fbId.takeLast(8)}"
                            _ui.value = _ui.value.copy(
                                loading = false,
                                title = title,
                                options = fb.options,
                                headers = if (fb === open) fb.headers else target.headers + fb.headers,
                                thumbnail = open?.thumbnail ?: fb.thumbnail ?: _ui.value.thumbnail,
                                durationSec = fb.durationSec?.toLong() ?: _ui.value.durationSec,
                                report = listOf(
                                    "facebook post $fbId → ${fb.options.size} formats (" +
                                        (if (fb === open) "public" else "signed in") + ")",
                                ),
                            )
                            return@launch
                        }
                    }
                    // When the post path found nothing or did not apply, the resolver runs; an
                    // exception becomes an empty result whose report carries the message.
                    val r = runCatching {
                        resolver.resolveWithReport(
                            target.candidates, target.headers, target.durationSec,
                            target.pageFetch,
                        )
                    }.getOrElse {
                        StreamResolver.Result(emptyList(), listOf("resolver: ${it.message}"))
                    }
                    var options = r.options
                    var headers = target.headers
                    var report = r.report
                    var title = _ui.value.title
                    var thumb = _ui.value.thumbnail
                    // Falls back to page extraction only when the resolver produced no options.
                    if (options.isEmpty()) {
                        val page = universal.extract(target.pageUrl, target.headers)
                        report = if (page != null)
                            report + "yt-dlp → ${page.options.size} formats"
                        else report + "yt-dlp → no result"
                        if (page != null && page.options.isNotEmpty()) {
                            options = page.options
                            headers = target.headers + page.headers
                            // The page title replaces only a blank title or the literal "video";
                            // the page thumbnail is used only when none is present.
                            if (title.isBlank() || title == "video") title = page.title
                            thumb = thumb ?: page.thumbnail
                        }
                    }
                    _ui.value = _ui.value.copy(
                        loading = false,
                        options = options,
                        headers = headers,
                        title = title,
                        thumbnail = thumb,
                        error = if (options.isEmpty()) "Couldn't get this video. It may be protected (DRM) or still loading — let it play a few seconds and try again." else null,
                        report = report,
                    )
                }
            }
            is SheetTarget.Page -> {
                // Posts marked browser-first skip the read and go straight to
                // the browser prompt.
                if (target.browserFirst) {
                    _ui.value = SheetUi(
                        loading = false,
                        error = "Couldn't read this post. Open it in the browser.",
                        pageUrl = target.url,
                    )
                    return
                }
                _ui.value = SheetUi(
                    loading = true, title = target.preview?.title ?: "",
                    thumbnail = target.preview?.thumbnail, pageUrl = target.url,
                )
                // links.resolve yields a whole SheetUi that replaces the loading state.
                job = viewModelScope.launch {
                    val resolved = links.resolve(target.url)
                    // On a failure without a title, keep the preview's title
                    // and thumbnail.
                    _ui.value = if (resolved.error != null && resolved.title.isBlank())
                        // On a failed resolve with a blank title, the preview's title is kept, and
                        // the preview's thumbnail is used when the resolved state has none.
                        resolved.copy(
                            title = _ui.value.title,
                            thumbnail = resolved.thumbnail ?: _ui.value.thumbnail,
                        )
                    else resolved
                }
            }
        }
    }

    fun retry() {
        // Clearing loadedFor makes load skip its same-target guard even when no error is recorded.
        val t = loadedFor ?: return
        loadedFor = null
        load(t)
    }

    /**
     * Builds the same request as download from the current state and asks the manager for a
     * matching task; any exception yields null.
     */
    suspend fun existing(option: DownloadOption): DownloadTask? {
        val s = _ui.value
        return runCatching {
            val req = option.toRequest(s.title, s.pageUrl, s.thumbnail, s.durationSec, s.headers)
            downloads.findExisting(req)
        }.getOrNull()
    }

    fun downloadItems(chosen: List<DownloadOption>) {
        val s = _ui.value
        chosen.forEachIndexed { _, o ->
            val t = if (chosen.size > 1) "${s.title} (${s.options.indexOf(o) + 1})" else s.title
            analytics.event("download_started", mapOf(
                "kind" to o.kind.name.lowercase(), "protocol" to "http", "audio_only" to false,
            ))
            downloads.submit(
                o.toRequest(t, s.pageUrl, o.thumbnail ?: s.thumbnail, s.durationSec, s.headers)
            )
        }
    }

    /**
     * Records the start event, then submits one request carrying the scheduling flags.
     */
    fun download(
        option: DownloadOption,
        clip: LongRange? = null,
        startAfter: Long = 0,
        wifiOnly: Boolean = false,
    ) {
        val s = _ui.value
        analytics.event("download_started", mapOf(
            "kind" to option.kind.name.lowercase(),
            "protocol" to option.protocol.name.lowercase(),
            "audio_only" to option.extractAudio,
        ))
        var req = option.toRequest(s.title, s.pageUrl, s.thumbnail, s.durationSec, s.headers)
            .copy(startAfter = startAfter, wifiOnly = wifiOnly)
        if (clip != null) {
            // A clip range replaces the request with its clipped form, using the sheet's duration.
            req = req.clipRequest(option, clip, s.durationSec)
        }
        downloads.submit(req)
    }
}

/** [ms] → `m:ss` / `h:mm:ss` for the clip fields. */
fun clipTime(ms: Long): String {
    // Negative input counts as zero and leftover milliseconds are dropped, so 3725999 gives
    // "1:02:05".
    val total = (ms.coerceAtLeast(0)) / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Parse `m:ss` / `h:mm:ss` (or bare seconds) into ms; null if unintelligible. */
fun parseClipTime(text: String): Long? {
    // A '.' also separates parts, so "1.30" reads the same as "1:30".
    val parts = text.trim().split(':', '.').map { it.trim() }
    // Each part may have at most four digits, which keeps the fold well inside Long.
    if (parts.isEmpty() || parts.size > 3 || parts.any { it.isEmpty() || !it.all(Char::isDigit) || it.length > 4 }) return null
    // Parts are read left to right, so "1:02:05" gives (1*60+2)*60+5 = 3725. Parts are not
    // range-checked, so "90" means 90 seconds.
    val seconds = parts.fold(0L) { acc, p -> acc * 60 + p.toLong() }
    return seconds * 1000
}

/**
 * Turn a picked format plus an in-video range into the [DownloadRequest] that fetches just that
 * slice. Both stream sizes are scaled by the selected fraction so the sheet shows a smaller size.
 */
fun DownloadRequest.clipRequest(
    option: DownloadOption,
    clip: LongRange,
    durationSec: Long,
): DownloadRequest {
    // For a clip of 30000..90000 in a 240-second video, the fraction is 60/240 = 0.25. With no
    // known duration the sizes stay whole.
    val fraction = if (durationSec > 0) {
        ((clip.last - clip.first) / 1000.0 / durationSec).coerceIn(0.0, 1.0)
    } else {
        1.0
    }
    return copy(
        title = "$title (cut ${clipRequestLabel(clip.first)}-${clipRequestLabel(clip.last)})",
        sizeBytes = clipRequestScaled(fraction, option.sizeBytes),
        audioSizeBytes = clipRequestScaled(fraction, option.audioSizeBytes),
        durationSec = ((clip.last - clip.first) / 1000).coerceAtLeast(1),
        clipStartMs = clip.first,
        clipEndMs = clip.last,
    )
}

private fun clipRequestLabel(ms: Long): String {
    // 65000 gives "1m5s". Minutes always show once hours do, so 3600000 gives "1h0m0s".
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return (if (h > 0) "${h}h" else "") + (if (h > 0 || m > 0) "${m}m" else "") + "${s}s"
}

private fun clipRequestScaled(fraction: Double, bytes: Long): Long =
    if (bytes > 0) (bytes * fraction).toLong().coerceAtLeast(1) else bytes

/**
 * The choices a photo post offers: each photo as its own still, plus — when a music URL is
 * given — the whole deck with that music as one MP4.
 */
fun photoPostOptions(photos: List<String>, music: String?): List<DownloadOption> = buildList {
    if (music != null) {
        add(
            DownloadOption(
                id = "slides",
                kind = FormatKind.VIDEO,
                title = "Video with sound",
                info = "Photos with the post's music · MP4",
                ext = "mp4",
                mimeType = "video/mp4",
                url = music,
                thumbnail = photos.first(),
                images = photos,
            ),
        )
    }
    // Each formatId carries its index, so every photo gets a distinct id.
    photos.forEachIndexed { index, photo ->
        add(
            DownloadOption(
                id = "photo$index",
                kind = FormatKind.IMAGE,
                title = "Photo ${index + 1}",
                info = "JPG",
                ext = "jpg",
                mimeType = "image/jpeg",
                url = photo,
                thumbnail = photo,
            ),
        )
    }
}
