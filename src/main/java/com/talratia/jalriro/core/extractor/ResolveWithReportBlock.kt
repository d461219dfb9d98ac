/*
 * Resolves a list of stream candidates into download options and a text report of what was found.
 * Remote-list candidates are expanded first, and duplicate URLs are removed. The rest are split
 * into playlist candidates, loaded by the resolver, and plain file candidates, probed for
 * reachability, with at most ten of each, all in parallel under the given scope. Both groups are
 * narrowed by the optional target duration. The results are merged into video options deduplicated
 * by height, plus audio options, and one derived audio-only option.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.StreamProtocol
import java.net.URI
import java.util.Collections
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Body of [StreamResolver.resolveWithReport]: expands remote lists, loads playlists,
 * probes file candidates, filters by duration, and builds the download options.
 */
internal class ResolveWithReportBlock(
    private val rawHeaders: Map<String, String>,
    private val input: List<StreamCandidate>,
    private val targetDurationSec: Double?,
    private val resolver: StreamResolver,
    private val pageFetch: (suspend (String) -> String?)?,
) {
    /**
     * Every parallel resolver call appends to the shared report, and the shared header map is
     * completed before any request starts.
     */
    suspend fun resolve(scope: CoroutineScope): StreamResolver.Result {
        // A synchronized list is needed because the async tasks below append to it concurrently.
        val report = Collections.synchronizedList(mutableListOf<String>())
        val headers = rawHeaders.toMutableMap()
        // Derive a missing Origin header from the Referer
        headers["Referer"]?.let {
            if (!headers.containsKey("Origin")) {
                val u = runCatching { URI(it) }.getOrNull()
                if (u?.scheme != null && u.host != null) headers["Origin"] = "${u.scheme}://${u.host}"
            }
        }
        // Counts candidates that carry a label or are remote lists.
        val declared = input.count { it.label != null || it.remoteList }
        report.add("candidates: ${input.size} (declared $declared)")
        val distinctIn = input.distinctBy { it.url }

        // Expanded items are deduplicated again by URL, since a list may repeat an input URL.
        val expanded = distinctIn.flatMap { c ->
            if (!c.remoteList) listOf(c) else {
                val items = resolver.expandList(c, headers, pageFetch)
                report.add("list ${resolver.host(c.url)} → ${items.size} items")
                items
            }
        }.distinctBy { it.url }

        val hlsCandidates = expanded
            .filter { it.forcedHls || StreamResolver.isPlaylistUrl(it.url) }
            .take(10)
        // Segment URLs are excluded, so single playlist pieces are never offered as files.
        val fileCandidates = expanded
            .filter { !it.forcedHls && !StreamResolver.isPlaylistUrl(it.url) && !StreamResolver.isSegment(it.url) }
            .take(10)

        // Loads run concurrently; a null result drops that candidate.
        val loaded = hlsCandidates.map { c -> scope.async { resolver.resolveLoaded(c, headers, pageFetch, report) } }
            .awaitAll().filterNotNull()
        val variantUrls = loaded.flatMap { it.variantUrls }.toSet()
        // A playlist that another loaded playlist names as a variant is dropped, so only top-level
        // playlists remain, and live ones are skipped.
        var usable = loaded.filter { it.sourceUrl !in variantUrls && !it.live }
        // With a known length, prefer playlists whose duration matches it
        targetDurationSec?.takeIf { it > 0 }?.let { t ->
            val tol = max(3.0, t * 0.05)
            // The tolerance is the larger of 3 seconds and 5 percent, so a 600 s target gives 30 s
            // and keeps 570 to 630 s; if nothing matches, all usable playlists stay.
            val exact = usable.filter { abs(it.durationSec - t) <= tol }
            if (exact.isNotEmpty()) usable = exact
        } ?: run {
            // Without a known length and without labels, keep only the longest playlist
            if (!usable.any { it.labeled } && usable.size > 1) usable = listOf(usable.maxBy { it.durationSec })
        }
        val hlsOptions = usable.flatMap { it.options }

        // Keep only files with an unknown or media-like content type
        val probed = fileCandidates.map { c -> scope.async { resolver.resolveReachable(c, headers, report) } }
            .awaitAll().filterNotNull()
            .filterNot { it.mime.isNotEmpty() && !it.mime.startsWith("video") && !it.mime.startsWith("audio") && !it.mime.contains("octet-stream") && !it.mime.contains("mp4") }
        // With a known length, drop files whose known duration differs beyond the tolerance
        val filtered = if (targetDurationSec != null && targetDurationSec > 0)
            probed.filter {
                // Files with no known duration always pass this filter.
                it.durationSec == null ||
                    abs(it.durationSec - targetDurationSec) <= max(3.0, targetDurationSec * 0.05)
            }.also {
                val dropped = probed.size - it.size
                if (dropped > 0) report.add(
                    "files: $dropped of another length than ${targetDurationSec.toInt()}s dropped"
                )
            }
        else probed
        // Unlabeled files are only offered when no labeled file exists, at most three of them
        val labeledFiles = filtered.filter { it.candidate.label != null || it.candidate.height > 0 }
        // A file counts as labeled if it has a label or a positive height.
        val unlabeled = filtered - labeledFiles.toSet()
        // Drop unlabeled files far smaller than the biggest one
        val largest = unlabeled.maxOfOrNull { it.size } ?: 0L
        val plausible = unlabeled.filterNot {
            // With a largest size of 10,000,000 bytes, files under 2,500,000 are dropped; this
            // applies only when the largest is at least 3,000,000, and negative sizes are always
            // kept.
            it.size >= 0 && largest >= 3_000_000 && it.size < largest / 4
        }
        val keepUnlabeled = plausible
            // Known durations first, then largest first
            .sortedWith(compareBy({ it.durationSec == null }, { -it.size }))
            .take(if (labeledFiles.isEmpty()) 3 else 0)
        // The index runs over labeled files, then kept unlabeled files, giving ids f0, f1 and so
        // on.
        val fileOptions = (labeledFiles + keepUnlabeled).mapIndexed { i, p ->
            val c = p.candidate
            val mime = p.mime
            val bytes = p.size
            // Blank or octet-stream types fall back to a type guessed from the URL; otherwise
            // parameters after ';' are stripped.
            val mime2 = if (mime.isBlank() || mime.contains("octet-stream")) WebMediaFinder.mimeFor(c.url) else mime.substringBefore(';').trim()
            val ext = WebMediaFinder.extFor(mime2)
            DownloadOption(
                id = "f$i",
                kind = if (mime2.startsWith("audio")) FormatKind.AUDIO else FormatKind.VIDEO,
                quality = resolver.titleFor(c.height, c.label, if (keepUnlabeled.size > 1) "Video ${i + 1}" else "Video"),
                qualityLabel = ext.uppercase(),
                fileExt = ext,
                mimeType = mime2,
                url = c.url,
                sizeBytes = bytes,
                height = c.height,
            )
        }

        // When playlists exist and no labeled file does, file options are left out of the video
        // list, though audio files still reach the result.
        val videoCandidates = (if (hlsOptions.isNotEmpty() && labeledFiles.isEmpty()) hlsOptions else fileOptions + hlsOptions)
            .filter { it.kind == FormatKind.VIDEO }
        // Options with equal height collapse to one, preferring HTTP; unknown heights are grouped
        // per URL, and the sort puts known heights ascending and height 0 last.
        val videoOptions = videoCandidates.groupBy { if (it.height > 0) "h${it.height}" else it.url }
            .map { (_, v) -> v.firstOrNull { o -> o.protocol == StreamProtocol.HTTP } ?: v.first() }
            .sortedWith(compareBy({ it.height == 0 }, { it.height }))

        // Audio-only option derived from the lowest usable video quality
        val audioOnly = videoOptions.filter { it.height == 0 || it.height >= 240 }
            .minByOrNull { if (it.height > 0) it.height else 9999 }
            ?.let { v ->
                v.copy(
                    id = "a-${v.id}", kind = FormatKind.AUDIO,
                    quality = "M4A (audio only)", qualityLabel = "Music from this video",
                    fileExt = "m4a", mimeType = "audio/mp4",
                    videoPlaylistUrl = null, extractAudio = true,
                )
            }

        // Order is audio files, then the audio-only option, then videos; the report is copied into
        // a plain list.
        return StreamResolver.Result(fileOptions.filter { it.kind == FormatKind.AUDIO } + listOfNotNull(audioOnly) + videoOptions, report.toList())
    }
}
