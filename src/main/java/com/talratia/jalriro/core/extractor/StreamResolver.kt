/*
 * Turns sniffed media requests into downloadable options, each with a title, size, height and,
 * where one can be found, a duration. resolveWithReport walks the candidates once: playlists (by
 * URL or HLS flag) go to the HLS client, segments are dropped, the rest is probed over HTTP. A
 * JSON or text response is expanded into quality entries, and those entries go through the same
 * walk. A shared set of seen URLs keeps a stream from being listed twice, including variants
 * already covered by a master playlist. The companion holds the URL classifiers and an MP4 header
 * parser that reads a duration from a file's first bytes.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.common.DeviceCodecs
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.StreamProtocol
import java.net.URI
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * From the sniffed [StreamCandidate]s to concrete [DownloadOption]s:
 *
 *  - **HLS** — master and media playlists are loaded and their variants
 *    enumerated, skipping AV1 variants the device cannot decode.
 *  - **Stream lists** — JSON `videoUrl` endpoints are expanded into their
 *    qualities, fetched directly or, failing that, through the page.
 *  - **Direct files** — probed with the request's headers for MIME, size and,
 *    for MP4, the duration stored in the `moov`/`mvhd` boxes.
 */
class StreamResolver(
    internal val client: OkHttpClient,
    private val hls: HlsClient,
) {
    /**
     * Lenient parsing accepts loosely formed JSON such as unquoted strings, and unknown keys are
     * ignored; only untyped element parsing is used here.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Resolved options together with a per-candidate diagnostic report. */
    class Result(val options: List<DownloadOption>, val report: List<String>)

    /**
     * Resolve all candidates to options.
     *
     * [pageFetch] loads a URL from inside the page when a direct fetch of a
     * stream list yields nothing usable.
     */
    suspend fun resolve(
        input: List<StreamCandidate>,
        headers: Map<String, String>,
        targetDurationSec: Double? = null,
        pageFetch: (suspend (String) -> String?)? = null,
    ): List<DownloadOption> = resolveWithReport(input, headers, targetDurationSec, pageFetch).options

    /**
     * Also returns a readable log: a count line, one line per candidate outcome, and a final
     * total. Candidates are handled in input order, and playlist variants appear where their
     * playlist was met.
     */
    suspend fun resolveWithReport(
        input: List<StreamCandidate>,
        rawHeaders: Map<String, String>,
        targetDurationSec: Double? = null,
        pageFetch: (suspend (String) -> String?)? = null,
    ): Result = coroutineScope {
        // Shared by every call of consider below, including the recursive ones for list entries.
        val seenUrls = mutableSetOf<String>()
        val report = mutableListOf("${input.size} sniffed requests")
        val options = mutableListOf<DownloadOption>()

        // Stream lists expand one level deep; their entries resolve like any other candidate.
        suspend fun consider(c: StreamCandidate, expand: Boolean) {
            // add returns false for a URL already seen, so a duplicate request, or a variant
            // already listed by its master, stops here.
            if (!seenUrls.add(c.url)) return
            if (c.isHls || isPlaylistUrl(c.url)) {
                // Any exception from loading or building the playlist becomes null, which is
                // reported as a failed playlist and adds no options.
                val hresult = runCatching { hlsOptions(c, rawHeaders) }.getOrNull()
                if (hresult == null) {
                    report += "${host(c.url)}: playlist failed"
                    return
                }
                // Marking every variant as seen keeps a later sniffed request for one variant from
                // adding a second option for it.
                seenUrls += hresult.variantUrls
                report += "${host(c.url)}: playlist → ${hresult.options.size} option(s)"
                options += hresult.options
                return
            }
            // A single segment is covered by its playlist and is not a download on its own.
            if (isSegment(c.url)) {
                report += "${host(c.url)}: segment skipped"
                return
            }
            // The probe never throws. On failure it returns size -1 and a fallback MIME, so the
            // candidate still becomes an option unless its MIME reads as JSON or text.
            val p = probe(c, rawHeaders)
            // Only top-level candidates expand. Entries are passed with expand false, so a list
            // pointing to another list is not followed again and becomes a direct option.
            if (expand && (p.mime.contains("json") || p.mime.startsWith("text/"))) {
                val entries = expandList(c, rawHeaders, pageFetch)
                report += "${host(c.url)}: list → ${entries.size} entr(ies)"
                entries.forEach { consider(it, false) }
                return
            }
            report += "${host(c.url)}: ${p.mime} ${p.size}B"
            options += DownloadOption(
                id = "v-${c.url.hashCode()}",
                kind = FormatKind.VIDEO,
                title = titleFor(c.height, c.label, "Video (HTML5)"),
                info = p.mime.substringAfter('/').uppercase(),
                ext = "mp4", mimeType = "video/mp4",
                url = c.url, sizeBytes = p.size,
                height = c.height,
            )
        }

        input.forEach { consider(it, true) }
        report += "→ ${options.size} option(s)"
        Result(options, report)
    }

    /**
     * Falls back to the first 40 characters when the URL cannot be parsed or has no host.
     */
    internal fun host(u: String) = runCatching { URI(u).host }.getOrNull() ?: u.take(40)

    /** Build the options of an HLS playlist whose text is already at hand. */
    internal suspend fun hlsFromText(c: StreamCandidate, text: String, headers: Map<String, String>): HlsResult =
        when (val pl = HlsParser.parse(text, c.url)) {
            is HlsPlaylist.Media -> HlsResult(
                c.url, emptySet(), pl.durationSec, !pl.endList,
                listOf(
                    DownloadOption(
                        id = "h-${c.url.hashCode()}", kind = FormatKind.VIDEO,
                        title = titleFor(c.height, c.label, "Video (HLS)"),
                        info = "MP4 · HLS", ext = "mp4", mimeType = "video/mp4",
                        url = c.url, height = c.height, protocol = StreamProtocol.HLS,
                    ),
                ),
                c.label != null,
            )
            is HlsPlaylist.Master -> HlsResult(
                c.url, pl.variants.map { it.url }.toSet(), 0.0, false,
                pl.variants.mapIndexed { i, v ->
                    DownloadOption(
                        id = "h-${v.url.hashCode()}", kind = FormatKind.VIDEO,
                        title = titleFor(v.height, null, "Quality ${i + 1}"),
                        info = "MP4 · HLS", ext = "mp4", mimeType = "video/mp4",
                        url = v.url, height = v.height, protocol = StreamProtocol.HLS,
                    )
                },
                true,
            )
        }

    /** Fetch a stream list directly, else through the page, and expand its quality entries. */
    private suspend fun expandList(
        c: StreamCandidate,
        headers: Map<String, String>,
        pageFetch: (suspend (String) -> String?)?,
    ): List<StreamCandidate> {
        // Fetches directly on the IO dispatcher with the sniffed headers; a non-success status, a
        // missing body or any exception gives null.
        val nativeText = withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder().url(c.url)
                    .apply { headers.forEach { (k, v) -> header(k, v) } }
                    .build()
                client.newCall(req).execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
            }.getOrNull()
        }
        // The direct result is used only if it parsed to at least one entry. Otherwise the page
        // fetch is tried, and with no pageFetch the result is empty.
        parseList(nativeText).takeIf { it.isNotEmpty() }?.let { return it }
        return parseList(pageFetch?.invoke(c.url))
    }

    /** Parse a JSON stream list into quality candidates. */
    private fun parseList(body: String?): List<StreamCandidate> {
        val text = body?.takeIf { it.isNotBlank() } ?: return emptyList()
        // JSON stream list: {"streams":[{"quality":"720p","videoUrl":"..."}]}
        return runCatching {
            // A malformed body throws inside runCatching, so the whole list yields no entries
            // rather than a partial one.
            val root = json.parseToJsonElement(text)
            // Takes a top-level array, or else the first array-valued field of an object whatever
            // its key; anything else gives no entries.
            val arr = when (root) {
                is JsonArray -> root
                is JsonObject -> root.values.filterIsInstance<JsonArray>().firstOrNull() ?: JsonArray(emptyList())
                else -> JsonArray(emptyList())
            }
            arr.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Treats blank values and the literal text "null" as missing.
                fun s(k: String) = (o[k] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() && it != "null" }
                // Takes the first of videoUrl, url, src or file; entries without one, or whose
                // unescaped value is null, are dropped.
                val url = WebMediaFinder.unescape(s("videoUrl") ?: s("url") ?: s("src") ?: s("file") ?: return@mapNotNull null)
                    ?: return@mapNotNull null
                val q = s("quality") ?: s("label") ?: s("height")
                // A bare number of three or four digits gets a p suffix, so "720" becomes "720p"
                // while "HD" stays as it is. The last flag is true only when format equals hls,
                // ignoring case.
                StreamCandidate(url, q?.let { if (it.matches(Regex("\\d{3,4}"))) "${it}p" else it },
                    PageMediaParser.heightOf(q), false, s("format")?.lowercase() == "hls")
            }
        }.getOrDefault(emptyList())
    }

    /** Options derived from one HLS playlist, plus the variant URLs it covers. */
    internal class HlsResult(
        val sourceUrl: String,
        val variantUrls: Set<String>,
        val durationSec: Double,
        val live: Boolean,
        val options: List<DownloadOption>,
        val labeled: Boolean,
    )

    /**
     * A media playlist becomes one option for the candidate URL, marked live when it lacks an
     * end-list tag. A master playlist becomes one option per kept variant.
     */
    internal suspend fun hlsOptions(c: StreamCandidate, headers: Map<String, String>): HlsResult =
        when (val pl = hls.load(c.url, headers)) {
            is HlsPlaylist.Media -> HlsResult(
                c.url, emptySet(), pl.durationSec, !pl.endList,
                listOf(
                    DownloadOption(
                        id = "h-${c.url.hashCode()}", kind = FormatKind.VIDEO,
                        title = titleFor(c.height, c.label, "Video (HLS)"),
                        info = "MP4 · HLS", ext = "mp4", mimeType = "video/mp4",
                        url = c.url, height = c.height, protocol = StreamProtocol.HLS,
                    ),
                ),
                c.label != null,
            )
            is HlsPlaylist.Master -> {
                // Variants whose codecs mention av01 are dropped when the device cannot decode
                // AV1, and variants without codecs are kept. If every variant is removed, all are
                // kept, so the master still yields options.
                val variants = pl.variants.filter { v ->
                    val codecs = v.codecs?.lowercase()
                    codecs == null || !codecs.contains("av01") || DeviceCodecs.canDecodeAv1
                }.ifEmpty { pl.variants }
                // Duration and live state come from the media playlist of the highest-bandwidth
                // variant in the unfiltered list. An empty variant list throws here, and the
                // caller reports the playlist as failed.
                val media = hls.loadMedia(pl.variants.maxBy { it.bandwidth }.url, headers)
                // Audio is the default rendition of the variant's group, else the group's first
                // rendition; a variant with no group gets no audio URL.
                val opts = variants.mapIndexed { i, v ->
                    val audio = v.audioGroup?.let { g ->
                        pl.audios.filter { it.groupId == g }.let { it.firstOrNull { a -> a.isDefault } ?: it.firstOrNull() }
                    }
                    // A variant without a height borrows the candidate's height only when it is
                    // the sole variant.
                    val h = if (v.height > 0) v.height else if (variants.size == 1) c.height else 0
                    // Size is bandwidth times duration over 8, so 2,000,000 b/s for 60 s gives
                    // 15,000,000 bytes. A zero bandwidth or duration gives -1.
                    DownloadOption(
                        id = "h-${v.url.hashCode()}", kind = FormatKind.VIDEO,
                        title = titleFor(h, if (variants.size == 1) c.label else null, "Quality ${i + 1}"),
                        info = "MP4 · HLS", ext = "mp4", mimeType = "video/mp4",
                        url = v.url, audioUrl = audio?.url,
                        sizeBytes = if (v.bandwidth > 0 && media.durationSec > 0) (v.bandwidth * media.durationSec / 8).toLong() else -1,
                        height = h, protocol = StreamProtocol.HLS,
                    )
                }
                // The covered URLs include variants filtered out for AV1, so none of them is
                // listed later as its own candidate.
                HlsResult(c.url, pl.variants.map { it.url }.toSet(), media.durationSec, !media.endList, opts, c.label != null || pl.variants.size > 1)
            }
        }

    /** Normalize a label to a quality-tier title. */
    private fun titleFor(height: Int, label: String?, fallback: String) = when {
        // Height picks the tier first, so a label shows only when the height is 0 or less. Height
        // 480 gives "Standard (480p)", and height 0 with label "HD" gives "Video (HD)".
        height in 1..360 -> "Fast (${height}p)"
        height in 361..576 -> "Standard (${height}p)"
        height in 577..720 -> "High quality (${height}p)"
        height in 721..1080 -> "Full HD (${height}p)"
        // 1440 gives "2K (1440p)", and 2160 gives "4K (2160p)".
        height > 1080 -> "${if (height >= 2160) "4K" else "2K"} (${height}p)"
        label != null -> "Video ($label)"
        else -> fallback
    }

    /**
     * size -1 means unknown; durationSec is null when no MP4 header was parsed.
     */
    internal data class Probed(
        val candidate: StreamCandidate,
        val mime: String,
        val size: Long,
        val durationSec: Double? = null,
    )

    /**
     * Replay the request's headers, read the first bytes and take MIME and size
     * from the response; MP4 duration comes from the head of the file.
     */
    internal suspend fun probe(c: StreamCandidate, headers: Map<String, String>): Probed = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(c.url)
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A generic binary MIME is neither JSON nor text, so a failed probe is never
                    // expanded.
                    return@withContext Probed(c, "application/octet-stream", -1)
                }
                // Peeks up to 64 KiB without consuming the body, which is enough when moov sits
                // near the start of the file.
                val head = resp.peekBody(HEAD_BYTES.toLong()).bytes()
                // Parameters such as charset are cut off, and a missing Content-Type is taken as
                // MP4.
                val mime = resp.header("Content-Type")?.substringBefore(';')?.trim() ?: "video/mp4"
                // Content-Range carries the full size of a ranged response.
                val size = resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                    ?: resp.header("Content-Length")?.toLongOrNull()
                    ?: -1
                val duration = if (mime.contains("mp4")) mp4DurationSec(head) else null
                Probed(c, mime, size, duration)
            }
        } catch (e: Exception) {
            // Any exception falls back to MP4 with an unknown size, so the candidate still becomes
            // a plain video option.
            Probed(c, "video/mp4", -1)
        }
    }

    companion object {
        private const val HEAD_BYTES = 64 * 1024

        /** MP4 duration from the mvhd box inside moov (timescale and duration). */
        fun mp4DurationSec(head: ByteArray): Double? = runCatching {
            // Reads big-endian unsigned values. Reading past the array throws, and runCatching
            // turns that into null.
            fun u32(at: Int) = (((head[at].toLong() and 0xff) shl 24) or ((head[at + 1].toLong() and 0xff) shl 16) or
                ((head[at + 2].toLong() and 0xff) shl 8) or (head[at + 3].toLong() and 0xff))
            fun u64(at: Int) = (u32(at) shl 32) or u32(at + 4)
            fun type(at: Int) = String(head, at, 4, Charsets.ISO_8859_1)
            // Walks sibling boxes and returns the payload range of the first box with the given
            // name, past its 8- or 16-byte header. The end is clipped to the bound because head
            // may hold only part of a box.
            fun box(name: String, from: Int, to: Int): IntRange? {
                var at = from
                while (at + 8 <= to) {
                    var size = u32(at); var hdr = 8
                    // A size of 1 means a 64-bit size follows the type; a size of 0 means the box
                    // runs to the end of the range.
                    if (size == 1L) { if (at + 16 > to) break; size = u64(at + 8); hdr = 16 }
                    if (size == 0L) size = (to - at).toLong()
                    // A size smaller than its own header, or a box that runs past the range, ends
                    // the walk.
                    if (size < hdr) break
                    if (type(at + 4) == name) return (at + hdr) until minOf(to.toLong(), at + size).toInt()
                    if (at + size > to) break
                    at += size.toInt()
                }
                return null
            }
            val moov = box("moov", 0, head.size) ?: return@runCatching null
            // The range end is exclusive, hence last + 1.
            val mvhd = box("mvhd", moov.first, moov.last + 1) ?: return@runCatching null
            val v = mvhd.first
            // Offsets count from the version byte. Version 1 has 64-bit times, so the timescale is
            // at 20 and a 64-bit duration at 24; version 0 uses 32-bit fields at 12 and 16.
            val (scale, dur) = if (head[v].toInt() == 1) u32(v + 20) to u64(v + 24) else u32(v + 12) to u32(v + 16)
            // An all-ones duration marks an unknown length. Timescale 1000 and duration 90000 give
            // 90.0 seconds.
            if (scale <= 0 || dur <= 0 || dur == 0xffffffffL) null else dur.toDouble() / scale
        }.getOrNull()

        /** URL is a playlist (manifest), not a single-file stream. */
        fun isPlaylistUrl(u: String): Boolean {
            val path = u.substringBefore('?').lowercase()
            // The suffix check ignores the query, but mpegurl is matched anywhere, ignoring case,
            // so a query value such as application/x-mpegURL also counts.
            return path.endsWith(".m3u8") || path.endsWith(".m3u") || u.contains("mpegurl", true)
        }

        /** URL is one segment of a segmented stream, not the stream itself. */
        fun isSegment(u: String): Boolean {
            val path = u.substringBefore('?').lowercase()
            // Matches by suffix, by a bytestart, byteend or range parameter, or by a numbered path
            // part such as /seg-12, segment3 or frag7.
            return path.endsWith(".ts") || path.endsWith(".m4s") || (path.endsWith(".aac") && u.contains("seg")) ||
                Regex("[?&](bytestart|byteend|range)=").containsMatchIn(u) ||
                Regex("/seg-?\\d+|segment\\d+|frag\\(?\\d+", RegexOption.IGNORE_CASE).containsMatchIn(path)
        }
    }
}
