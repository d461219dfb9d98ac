/*
 * Turns a Facebook video page into download options by reading the DASH renditions embedded in its
 * HTML. extract checks the host, fetches the page with desktop-browser headers and any cookie, and
 * passes the body and the post-redirect URL to parse. parse picks the quality list that belongs to
 * the requested video id. From it, parse builds audio options and one video option per standard
 * resolution rung, each paired with the best audio. If no video option results, it falls back to
 * page-wide direct URLs, then adds the title, thumbnail and duration. All helpers are stateless
 * companion functions that scan the raw HTML with string search and regexes.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.common.DeviceCodecs
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.StreamProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.net.URI
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Facebook reader. The web player page embeds the video's DASH manifest as JSON
 * (`"representations":[...]` — one `{mime_type,codecs,width,height,base_url,
 * bandwidth}` per rendition). Those `base_url` CDN links are direct HTTP
 * downloads. Returns null whenever the embedded data isn't there.
 */
class FacebookReader(private val client: OkHttpClient) : UniversalExtractor {

    /**
     * There is no setup or update step: the reader is always ready and update always returns null.
     */
    override val isReady = true
    override suspend fun update(): String? = null

    override suspend fun extract(url: String, headers: Map<String, String>): ExtractedPage? =
        withContext(Dispatchers.IO) {
            // A non-Facebook host returns null before any network request is made.
            if (!isFacebook(url)) return@withContext null
            // A thrown network exception and an unsuccessful response, which makes fetch return
            // null, both end in a null result.
            val (html, finalUrl) = runCatching { fetch(url, headers["Cookie"]) }.getOrNull()
                ?: return@withContext null
            // The final URL matters because a redirected short link can land on a reel or videos
            // path, which videoId can then read an id from.
            parse(html, finalUrl)
        }

    /** The page body and the final URL after redirects, or null on an unsuccessful response. */
    private fun fetch(url: String, cookiesHeader: String?): Pair<String, String>? {
        val req = Request.Builder().url(url)
            .header("User-Agent", DESKTOP_UA)
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Accept-Language", "en-US,en;q=0.9")
            .header("Sec-Fetch-Mode", "navigate").header("Sec-Fetch-Dest", "document")
            .header("Sec-Fetch-Site", "none").header("Upgrade-Insecure-Requests", "1")
            .apply { if (cookiesHeader != null) header("Cookie", cookiesHeader) }
            .build()
        // The body is read fully before use closes the response; r.request is the last request
        // after any redirects, so its URL is the landing page.
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            return Pair(r.body!!.string(), r.request.url.toString())
        }
    }

    companion object {
        // Desktop Chrome user agent sent with the page request and the downloads.
        const val DESKTOP_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/130.0.0.0 Safari/537.36"

        fun isFacebook(url: String): Boolean {
            // A URI that fails to parse or has no host gives an empty string, which matches
            // nothing. The dot in ".facebook.com" lets m.facebook.com pass but rejects a host like
            // notfacebook.com.
            val h = runCatching { URI(url).host.orEmpty().lowercase() }.getOrDefault("")
            return h == "fb.watch" || h == "facebook.com" || h.endsWith(".facebook.com")
        }

        /**
         * The numeric media id in a reel/reels/videos path or a `v`/`video_id`
         * query parameter, or `null` when the URL doesn't single one video out.
         */
        fun videoId(url: String): String? {
            if (!isFacebook(url)) return null
            // The optional middle segment accepts paths such as /name/videos/123456. For example,
            // /reel/1234567 fills group 1 and watch/?v=9876543 fills group 2; ids under six digits
            // are ignored.
            val m = Regex(
                """/(?:reel|reels|videos)/(?:[^/?#]+/)?(\d{6,})|[?&](?:v|video_id)=(\d{6,})""",
            ).find(url) ?: return null
            // Only the matched alternative's group is non-empty, because the other group's value
            // is an empty string.
            return m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
        }

        /**
         * `av1Playable` defaults to the device's AV1 decoding capability.
         */
        @Suppress("LongMethod", "CyclomaticComplexMethod")
        fun parse(
            html: String,
            pageUrl: String,
            av1Playable: Boolean = DeviceCodecs.canDecodeAv1,
        ): ExtractedPage? {
            // Rep is one usable rendition: res is the shorter side in pixels and bandwidth is in
            // bits per second.
            data class Rep(val url: String, val video: Boolean, val codec: String, val res: Int, val bandwidth: Long)

            // Page-scoped extraction: every failure path below returns null,
            // never another video's options.
            val lists = qualityLists(html)
            // These are the distinct ids found next to the quality lists; lists with no id
            // contribute nothing here.
            val mediaIds = lists.mapNotNull { it.second }.distinct()
            // The id in the URL wins; otherwise a lone id on the page is taken as the one meant.
            val vid = videoId(pageUrl) ?: mediaIds.singleOrNull()
            // Several ids with none requested is ambiguous, so nothing is returned rather than
            // guessing.
            if (vid == null && mediaIds.size > 1) return null
            val blob = when {
                vid != null && mediaIds.isNotEmpty() ->
                    // Exact-id match or nothing — no "first block" fallback.
                    lists.firstOrNull { it.second == vid }
                // Single (or id-less) quality list.
                else -> lists.firstOrNull()
            }
            // A known id whose quality list is missing yields nothing.
            if (vid != null && blob == null && mediaIds.isNotEmpty()) return null
            // A list that is not valid JSON leaves repsJson null, so no renditions are read and
            // only the fallback below can produce video.
            val repsJson = blob?.first
                ?.let { runCatching { JSONArray(it) }.getOrNull() }
            // Duration: the requested video's own value first; the page-wide
            // value only when no list or the first list was chosen.
            val durationMs = durationMs(html, vid)
                ?: durationMs(html, null).takeIf { blob == null || blob == lists.first() }
            // Seconds stay fractional, e.g. 12345 ms gives 12.345; null means sizes come out as
            // -1.
            val durationSec = durationMs?.let { it / 1000 }

            val opts = mutableListOf<DownloadOption>()
            // Headers returned with the page for fetching the CDN links.
            val headers = mapOf("User-Agent" to DESKTOP_UA, "Referer" to "https://www.facebook.com/")

            // The range is empty when repsJson is null, so the non-null assertion is reached only
            // with an array in hand.
            val reps = (0 until (repsJson?.length() ?: 0)).mapNotNull {
                val r = repsJson!!.optJSONObject(it) ?: return@mapNotNull null
                // Entries without an absolute http(s) base_url are dropped.
                val u = r.optString("base_url").takeIf { u -> u.startsWith("http") }
                    ?: return@mapNotNull null
                // A missing width or height reads as 0. Examples: 720x1280 gives 720; 1920x1080
                // gives 1080; width 0 falls through to the height.
                val w = r.optInt("width")
                val h = r.optInt("height")
                // The shorter side is the resolution: the width of a portrait
                // rendition, the height otherwise.
                val res = if (w in 1..<h) w else h
                // The codec is lowercased so that codecRank's prefix checks match.
                Rep(u, r.optString("mime_type").startsWith("video"),
                    r.optString("codecs").lowercase(), res, r.optLong("bandwidth"))
            }

            // Audio renditions, best first; one option per 8 kbit/s bucket.
            val audios = reps.filter { !it.video }
                .sortedByDescending { it.bandwidth }
            // Because the list is sorted descending, distinctBy keeps the highest bandwidth in
            // each bucket. For example, 130000 and 128000 both fall in bucket 16, so only 130000
            // becomes an option. Ids run fa0, fa1, and so on from best to worst.
            audios.distinctBy { it.bandwidth / 8000 }.forEachIndexed { n, audio ->
                opts += DownloadOption(
                    "fa$n", FormatKind.AUDIO,
                    "M4A (${audio.bandwidth / 1000}K)",
                    "Audio", "m4a", "audio/mp4", audio.url, null,
                    sizeOf(durationSec, audio.bandwidth), 0, (audio.bandwidth / 1000).toInt(),
                    0, null, StreamProtocol.HTTP,
                )
            }
            // Video options need a separate audio track, so without any audio rendition none are
            // built here.
            val audio = audios.firstOrNull()
            // Video rungs, each paired with the best audio rendition: per
            // resolution keep the best-ranked codec, one rendition per 20 kbit/s
            // tier, and spread the tiers over rungs by their bandwidth relative
            // to a reference tier.
            if (audio != null) {
                val sorted = reps.filter {
                    // Rank 9 removes unknown codecs, and AV1 when the device cannot play it.
                    it.video && it.res > 0 && codecRank(av1Playable, it.codec) < 9
                }
                // The sorted map emits options in ascending rung order and holds at most one
                // rendition per rung.
                val keptByRung = sortedMapOf<Int, Rep>()
                sorted.groupBy { it.res }.forEach { (res, repsAtRes) ->
                    val best = repsAtRes.minOf { codecRank(av1Playable, it.codec) }
                    // Only the best codec present at this resolution survives; for example, an avc
                    // and a vp09 at 720 keep just the avc.
                    val candidates = repsAtRes.filter { codecRank(av1Playable, it.codec) == best }
                    // Within a 20 kbit/s tier the ranks are now equal, so the highest bandwidth is
                    // picked; tiers are then ordered ascending.
                    val byTier = candidates.groupBy { it.bandwidth / 20_000 }.values
                        .map { tier -> tier.sortedWith(compareBy({ r -> codecRank(av1Playable, r.codec) }, { r -> -r.bandwidth })).first() }
                        .sortedBy { it.bandwidth }
                    // The reference is the second-highest tier when there are three or more, else
                    // the highest; the floor of 1 keeps the division defined. Example: at 720 with
                    // tiers of 400k, 900k and 1.6M, the reference is 900k. The tiers map to
                    // 720·√0.444 = 480, 720 and 720·√1.778 = 960.
                    val refBw = byTier[if (byTier.size >= 3) byTier.size - 2 else byTier.size - 1].bandwidth.coerceAtLeast(1)
                    byTier.forEach { rep ->
                        val token = if (byTier.size == 1) nearestRung(res.toDouble())
                        else nearestRung(res * sqrt(rep.bandwidth.toDouble() / refBw))
                        // the higher bandwidth keeps a rung
                        if (keptByRung[token]?.let { rep.bandwidth > it.bandwidth } != false) {
                            // An empty rung compares as null, which is not false, so the first
                            // rendition always claims it.
                            keptByRung[token] = rep
                        }
                    }
                }
                // Each option gets the rung as its resolution and the best audio as its companion
                // stream; rungs of 1080 and above are labelled HD.
                keptByRung.entries.forEach { (token, rep) ->
                    opts += DownloadOption(
                        "fv$token", FormatKind.VIDEO, title(token), "MP4", "mp4", "video/mp4",
                        rep.url, audio.url,
                        sizeOf(durationSec, rep.bandwidth), sizeOf(durationSec, audio.bandwidth), 0, token,
                        if (token >= 1080) "HD" else null, StreamProtocol.HTTP,
                    )
                }
            }
            // last-resort: Facebook's own site-wide direct URLs
            if (opts.none { it.kind == FormatKind.VIDEO } && mediaIds.size <= 1) {
                // These keys are searched page-wide, so they are used only when the page has at
                // most one media id and could not name another video.
                listOf("browser_native_sd_url" to "Standard (SD)",
                    "browser_native_hd_url" to "High quality (HD)").forEach { (key, label) ->
                    val u = jsonString(html, key) ?: return@forEach
                    // Size and resolution are unknown here and left at 0.
                    opts += DownloadOption("f$key", FormatKind.VIDEO, label, "MP4", "mp4",
                        "video/mp4", u, null, 0, 0, 0, 0, null, StreamProtocol.HTTP)
                }
            }
            // A page with audio options but no video option still returns null.
            if (opts.none { it.kind == FormatKind.VIDEO }) return null

            // Example: "1.2K views · 35 reactions | My caption | Facebook" becomes "My caption". A
            // blank result or a bare "Facebook" falls back to "Facebook video".
            val title = meta(html, "og:title")?.let(::htmlDecode)
                // Facebook prefixes shared posts with engagement stats and a
                // pipe — strip that wrapper, keep the caption
                ?.replace(Regex("""^(?:[\d.,]+[KMB]?\s+(?:views?|reactions?|comments?|shares?|plays?)\s*[·•]?\s*)+\|\s*"""), "")
                ?.removeSuffix(" | Facebook")?.let(::cleanTitle)
                ?.takeIf { it.isNotBlank() && it != "Facebook" } ?: "Facebook video"
            // The thumbnail is null when the page has no og:image.
            val thumb = meta(html, "og:image")?.let(::htmlDecode)
            return ExtractedPage(title, thumb, durationSec, opts, headers)
        }

        /** Joins the caption into one line without hashtags and stray separators. */
        internal fun cleanTitle(raw: String): String {
            // Blank lines and lines of nothing but punctuation go.
            val kept = raw.lines().filterNot { line ->
                line.isBlank() || line.trim().all { it in ".·•_-–—…" }
            }
            // Example: "Great day #fun\n---\nat the beach |" drops the dash line and the hashtag,
            // collapses spaces and trims the trailing pipe, giving "Great day at the beach".
            return kept.joinToString(" ")
                .replace(Regex("""#[\p{L}\p{N}\p{M}_]+"""), " ")
                .replace(Regex("""\s+"""), " ")
                .replace(Regex("""(?:\s*\|)+\s*"""), " | ")
                .trim(' ', '|', '.', '·', '-', '_')
                .trim()
        }

        /**
         * The rungs are ascending, so on an exact tie minBy keeps the lower one; for example, 300
         * snaps to 240, not 360.
         */
        private val RUNGS = intArrayOf(144, 240, 360, 480, 540, 640, 720, 840, 960, 1080, 1440, 2160)

        /** Snaps a resolution to the nearest standard rung. */
        private fun nearestRung(value: Double): Int = RUNGS.minBy { abs(it - value) }
        /**
         * Labels follow the rung, e.g. 540 is Standard, 720 High quality, 1080 Full HD and 1440
         * 2K.
         */
        private fun title(res: Int): String {
            val q = "${res}p"
            return when {
                res <= 360 -> "Fast ($q)"
                res <= 640 -> "Standard ($q)"
                res <= 960 -> "High quality ($q)"
                res <= 1100 -> "Full HD ($q)"
                res < 2000 -> "2K ($q)"
                else -> "4K ($q)"
            }
        }

        /** Every embedded `"representations"` array, each paired with the
         *  `"video_id"` found in the 2000 characters after it (null when none). */
        private fun qualityLists(html: String): List<Pair<String, String?>> {
            // The scan runs left to right over the raw text, with no HTML or JSON parse of the
            // page.
            val key = "\"representations\":"
            val out = mutableListOf<Pair<String, String?>>()
            var start = 0
            while (true) {
                val i = html.indexOf(key, start).takeIf { it >= 0 } ?: break
                // The scan stops at the first key with no following '[' or whose array never
                // closes.
                val open = html.indexOf('[', i).takeIf { it >= 0 } ?: break
                val arr = arrayAt(html, open) ?: break
                // the video id follows within 2000 characters of the list
                val after = html.substring(open + arr.length, minOf(html.length, open + arr.length + 2000))
                // The id is searched only after the array, never before it.
                out += arr to Regex("\"video_id\":\"(\\d+)\"").find(after)?.groupValues?.get(1)
                // Resuming past the array's end keeps a list from being reported twice.
                start = open + arr.length
            }
            return out
        }

        /** The `playable_duration_in_ms` nearest to an occurrence of the video
         *  id (within 1500 characters of it), or — without a video id — the
         *  first one in the page. */
        private fun durationMs(html: String, vid: String?): Double? {
            // The duration is returned in milliseconds as a Double.
            val durRe = Regex("\"playable_duration_in_ms\":(\\d+)")
            if (vid == null) return durRe.find(html)?.groupValues?.get(1)?.toDoubleOrNull()
            // The id always comes from digit-only regex groups, so interpolating it adds no regex
            // metacharacters. Occurrences are tried in page order, and the first that has a
            // duration nearby wins.
            return Regex("\"$vid\"").findAll(html).firstNotNullOfOrNull { idMatch ->
                val from = maxOf(0, idMatch.range.first - 1500)
                // The window spans 1500 characters on each side of the quoted id, clipped to the
                // page.
                val win = html.substring(from, minOf(html.length, idMatch.range.last + 1500))
                // nearest playable_duration_in_ms to the video id match
                durRe.findAll(win).minByOrNull {
                    // Distance is measured between start offsets, after shifting the
                    // window-relative match back to page coordinates.
                    abs(from + it.range.first - idMatch.range.first)
                }?.groupValues?.get(1)?.toDoubleOrNull()
            }
        }

        /** The substring spanning the balanced `[...]` array starting at `start`. */
        private fun arrayAt(html: String, start: Int): String? {
            // start must point at '['; depth counts open brackets outside strings.
            var depth = 0
            var inStr = false
            var i = start
            while (i < html.length) {
                val c = html[i]
                when {
                    // Inside a string a backslash skips the next character, so an escaped quote
                    // does not end the string and brackets in text are ignored.
                    inStr -> when (c) { '\\' -> i++; '"' -> inStr = false }
                    c == '"' -> inStr = true
                    c == '[' -> depth++
                    c == ']' && --depth == 0 -> return html.substring(start, i + 1)
                }
                i++
            }
            // An array that never closes before the end of the page gives null.
            return null
        }

        private fun jsonString(html: String, key: String): String? {
            // The captured body must be non-empty and keeps its escape sequences until the
            // JSONArray round-trip decodes them.
            val m = Regex("\"${Regex.escape(key)}\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)+)\"").find(html)
                ?: return null
            // the captured value is a JSON string body — run it through JSONArray
            // to get the unescaped text back
            return runCatching { JSONArray("[\"${m.groupValues[1]}\"]").getString(0) }
                .getOrNull()?.takeIf { it.startsWith("http") }
        }

        /**
         * The second pattern covers tags that put content before property.
         */
        private fun meta(html: String, prop: String): String? =
            Regex("""<meta[^>]+property="${Regex.escape(prop)}"[^>]+content="([^"]*)"""").find(html)
                ?.groupValues?.get(1)
                ?: Regex("""<meta[^>]+content="([^"]*)"[^>]+property="${Regex.escape(prop)}"""").find(html)
                    ?.groupValues?.get(1)

        /**
         * Named entities map to fixed characters, and numeric ones in decimal or #x hex become
         * code points; for example, "Tom &amp; Jerry" becomes "Tom & Jerry".
         */
        internal fun htmlDecode(s: String): String =
            Regex("""&(#x[0-9a-fA-F]+|#\d+|amp|quot|lt|gt|apos|nbsp);""").replace(s) { m ->
                when (val e = m.groupValues[1]) {
                    "amp" -> "&"
                    "quot" -> "\""
                    "lt" -> "<"
                    "gt" -> ">"
                    "apos" -> "'"
                    "nbsp" -> " "
                    else -> runCatching {
                        val cp = if (e.startsWith("#x", true)) e.substring(2).toInt(16)
                        else e.substring(1).toInt()
                        String(Character.toChars(cp))
                    }.getOrElse { m.value } // unparseable code point: keep the original text
                }
            }

        /** Estimated byte size from bandwidth × duration; -1 when unknown. */
        private fun sizeOf(duration: Double?, bandwidth: Long): Long =
            if (duration != null && bandwidth > 0) (bandwidth / 8 * duration).toLong() else -1

        /** Codec preference, lower is better; 9 marks a codec that isn't used. */
        private fun codecRank(av1Playable: Boolean, codec: String): Int = when {
            // The order prefers avc, then VP9, then AV1 (only when playable), then HEVC; for
            // example, "avc1.64001f" ranks 0.
            codec.startsWith("avc") -> 0
            codec.startsWith("vp09") || codec.startsWith("vp9") -> 1
            codec.startsWith("av01") -> if (av1Playable) 2 else 9
            codec.startsWith("hvc") || codec.startsWith("hev") -> 3
            else -> 9
        }
    }
}
