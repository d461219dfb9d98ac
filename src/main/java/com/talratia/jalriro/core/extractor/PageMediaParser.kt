/*
 * Turns a page's HTML text into one PageMedia by scanning it with regexes and small JSON parses,
 * with no network or state of its own. parse drives every stage. Each stage passes raw URL strings
 * and optional quality labels to add. add resolves them against the page URL, filters them and
 * stores them in one insertion-ordered map keyed by absolute URL. Title, cover and duration are
 * then picked from separate fallback chains, and a TikTok slideshow returns its images and music
 * instead of streams.
 */
package com.talratia.jalriro.core.extractor

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pure HTML/JSON → media parser: mediaDefinitions, player setter calls, JSON-like
 * video objects, `<source>` tags, og:video/application-ld+json, native JSON fields
 * and TikTok itemStruct. No navigation, cookies, or evaluateJavascript — callers
 * pass the page HTML as a string.
 */
object PageMediaParser {

    /**
     * Fields read from an itemStruct by tikTokItem. parse ignores play whenever images is
     * non-empty.
     */
    data class TikTokItem(
        val title: String,
        val cover: String?,
        val durationSec: Double?,
        val play: String?,
        /** Slideshow photos in order; empty for regular videos. */
        val images: List<String> = emptyList(),
        /** Slideshow audio track URL. */
        val music: String? = null
    )

    /**
     * isLenient lets the parser accept the looser JSON found in inline page scripts. Every parse
     * here builds a JsonElement tree.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Captures only a statusCode that directly follows either video-detail key. For example,
     * "videoDetail":{"statusCode":10204 yields 10204.
     */
    private val TIKTOK_STATUS = Regex("\"(?:webapp\\.video-detail|videoDetail)\":\\{\"statusCode\":(\\d+)")
    private val TIKTOK_GONE = setOf(10204, 10216, 10222)

    /**
     * Parse the HTML of a video page. Ordered: (1) TikTok itemStruct, then generic
     * (2) mediaDefinitions [hls arrays flagged], (3) `setVideoUrlLow/High(` and
     * `setVideoHLS(`, (4) JSON-like video url objects + `<source>` tags, (5) JSON-LD
     * VideoObject + og:video, (6) native fields, (7) hls/manifest .m3u8 keys.
     * Candidates deduped by URL, segments dropped. Null when the page holds no
     * recoverable media.
     */
    fun parse(html: String, pageUrl: String): PageMedia? {
        // Keying by absolute URL dedupes a stream found by several stages. Insertion order means
        // earlier stages come first in the returned candidates.
        val out = LinkedHashMap<String, StreamCandidate>()

        // (1) TikTok itemStruct; the play URL is used only for non-slideshow posts.
        val tiktok = tikTokItem(html)
        // A slideshow's playAddr is skipped, so its stream list stays empty.
        tiktok?.play?.let { if (tiktok.images.isEmpty()) add(out, pageUrl, it, "HD") }

        // (2) mediaDefinitions [{format,videoUrl,quality[]|string}] — array qualities,
        //     get_media URLs and remote entries are flagged as remote lists.
        for (m in Regex(""""mediaDefinitions"\s*:\s*\[""").findAll(html)) {
            // m.range.last is the '[' the regex ended on, so balanced starts on the opening
            // bracket. An unterminated array skips this match.
            val arr = balanced(html, m.range.last) ?: continue
            // Malformed or non-array text skips only this match instead of failing the whole
            // parse.
            val defs = try { json.parseToJsonElement(arr) as? JsonArray } catch (e: Throwable) { null } ?: continue
            for (o in defs.filterIsInstance<JsonObject>()) {
                val url = str(o, "videoUrl") ?: continue
                val fmt = str(o, "format")?.lowercase()
                val q = o["quality"]
                // Only a primitive quality becomes the label, so an array quality leaves the entry
                // unlabelled and flagged remoteList. A quality of 720 becomes label "720", which
                // prettyLabel turns into "720p".
                val vertical = q is JsonArray || url.contains("get_media") || str(o, "remote") == "true"
                add(out, pageUrl, url, (q as? JsonPrimitive)?.contentOrNull, vertical, fmt == "hls")
            }
        }

        // (3) Player setters: setVideoUrlLow/High() and setVideoHLS().
        for (m in Regex("""setVideoUrl(Low|High)\(\s*['"]([^'"]+)['"]""").findAll(html)) {
            // High maps to HD and Low to SD, which heightOf turns into 720 and 360.
            add(out, pageUrl, m.groupValues[2], if (m.groupValues[1] == "High") "HD" else "SD")
        }
        for (m in Regex("""setVideoHLS\(\s*['"]([^'"]+)['"]""").findAll(html)) {
            // hls is forced true even when the URL has no playlist extension.
            add(out, pageUrl, m.groupValues[1], null, hls = true)
        }

        // (4) JSON-like {"file"|"src"|"videoUrl"…("height":"480"|"quality":"720")}.
        //     Only objects with a resolution label or an m3u8 are kept; then the group
        //     whose path matches THIS page is picked.
        val scored = ArrayList<Pair<String, String?>>() // url to (res label or null)
        // Because [^{}] excludes braces, each match is one innermost object of at most about 1200
        // characters. It must hold a key whose value ends in mp4, m3u8, webm or mov, optionally
        // followed by a query.
        for (m in Regex("""\{[^{}]{0,600}?["']?(?:file|src|link|url|videoUrl|contentUrl)["']?\s*:\s*["']([^"']+?\.(?:mp4|m3u8|webm|mov)(?:\?[^"']*)?)["'][^{}]{0,600}?\}""").findAll(html)) {
            val obj = m.value
            // height wins over the label-like keys, and only 3–4 digit values count: height 1080
            // gives "1080", while height 90 gives nothing.
            val h = Regex("""["']?height["']?\s*:\s*["']?(\d{3,4})""").find(obj)?.groupValues?.get(1)
            val q = h ?: Regex("""["']?(?:label|res|size|quality)["']?\s*:\s*["']?(\d{3,4}p?|HD|SD|4K|hd|sd|uhd)""").find(obj)?.groupValues?.get(1)
            // Objects with neither a resolution nor "m3u8" anywhere in their text are dropped.
            if (q != null || obj.contains("m3u8")) scored.add(WebMediaFinder.unescape(m.groupValues[1]) to q)
        }
        // Only the URLs of one directory group survive when the objects span several directories.
        for ((url, q) in pickThisPagesGroup(scored, pageUrl)) {
            val label = q?.let {
                // Normalises labels: "720p" becomes "720P", then "720", then "720p"; "hd" becomes
                // "HD"; "uhd" becomes "4K"; "4k" becomes "4K".
                if (it.equals("uhd", ignoreCase = true)) "4K" else (it.uppercase().removeSuffix("P").let { z -> if (z.all(Char::isDigit)) "${z}p" else z })
            }
            add(out, pageUrl, url, label)
        }
        // HTML <source src size|res> variant
        for (m in Regex("""<source[^>]+>""", RegexOption.IGNORE_CASE).findAll(html)) {
            val tag = m.value
            val res = Regex("""(?:size|res|label|data-quality|data-res|title)=["']([^"']+)["']""", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.get(1)
            val src = Regex("""src=["']([^"']+)["']""", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.get(1)
            // The tag needs a label that heightOf turns into a positive height, such as size="720"
            // or res="HD". A tag like title="Video" is skipped, and a missing src is dropped
            // inside add.
            if (res != null && heightOf(res) > 0) add(out, pageUrl, src, res)
        }

        // (5) JSON-LD VideoObject: first name/thumbnail/duration win, every contentUrl is a candidate.
        var ldTitle: String? = null
        var ldThumb: String? = null
        var ldDuration: Double? = null
        // DOT_MATCHES_ALL lets a script body span lines. Each block is parsed on its own, so a
        // broken block skips only itself.
        for (m in Regex("<script[^>]+application/ld\\+json[^>]*>(.*?)</script>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(html)) {
            val root = try { json.parseToJsonElement(m.groupValues[1].trim()) } catch (e: Throwable) { null } ?: continue
            for (v in videoObjects(root)) {
                // Each elvis chain keeps the first value found across all blocks, so later
                // VideoObjects only fill fields that are still missing.
                ldTitle = ldTitle ?: str(v, "name")
                ldThumb = ldThumb ?: str(v, "thumbnailUrl")
                    ?: (v["thumbnailUrl"] as? JsonArray)?.firstOrNull()?.jsonPrimitive?.contentOrNull
                // "PT1M30S" gives 90.0.
                ldDuration = ldDuration ?: str(v, "duration")?.let { isoDuration(it) }
                add(out, pageUrl, str(v, "contentUrl"))
            }
        }

        // Keys are tried in order, so secure_url enters the map first. A later key repeating the
        // same URL changes nothing.
        val ogKeys = listOf("og:video:secure_url", "og:video:url", "og:video", "twitter:player:stream")
        for (key in ogKeys) {
            val v = meta(html, key) ?: continue
            // Only values ending in a media extension, or one followed by a query, become
            // candidates.
            if (Regex("\\.(mp4|m3u8|webm|mov)(\\?|$)").containsMatchIn(v)) add(out, pageUrl, v)
        }

        // Each key is read at its first occurrence only, and the value stops at the first double
        // quote. HD keys run first, so a later SD hit on the same URL keeps the HD label.
        add(out, pageUrl, jsonString(html, "browser_native_hd_url"), "HD")
        add(out, pageUrl, jsonString(html, "playable_url_quality_hd"), "HD")
        add(out, pageUrl, jsonString(html, "browser_native_sd_url"), "SD")
        add(out, pageUrl, jsonString(html, "playable_url"), "SD")
        add(out, pageUrl, jsonString(html, "playAddr"), "HD")
        add(out, pageUrl, jsonString(html, "video_url"))

        // These manifest keys only match values containing ".m3u8", and every hit is flagged hls.
        for (m in Regex(""""(?:hls|hlsUrl|hls_url|manifestUrl)"\s*:\s*"([^"]+\.m3u8[^"]*)"""").findAll(html)) {
            add(out, pageUrl, m.groupValues[1], hls = true)
        }
        // Null only when no stream was found and the page is not a slideshow. A slideshow with no
        // streams still returns its images.
        if (out.isEmpty() && tiktok?.images.isNullOrEmpty()) return null

        // Duration — TikTok itemStruct first, then JSON-LD, meta tags and raw JSON.
        val duration = (tiktok?.durationSec
            ?: ldDuration
            ?: meta(html, "video:duration")?.toDoubleOrNull()
            ?: meta(html, "og:video:duration")?.toDoubleOrNull()
            ?: Regex(""""video_duration"\s*:\s*"?(\d{1,6})(?:\.\d+)?"?""").find(html)?.groupValues?.get(1)?.toDoubleOrNull())
            ?.takeIf { it > 0 }
        // TikTok desc wins, then og:title, then the JSON-LD name, then the <title> text.
        // decodeEntities runs on whichever one is chosen.
        val title = tiktok?.title
            ?: meta(html, "og:title")
            ?: ldTitle
            ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim()
        // The og or JSON-LD cover is unescaped; the TikTok cover is used as read.
        val cover = tiktok?.cover
            ?: (meta(html, "og:image") ?: ldThumb)?.let { WebMediaFinder.unescape(it) }

        // True when there is no TikTok item or it has no images. Only then are stream candidates
        // returned.
        val video = tiktok?.images.isNullOrEmpty()
        return PageMedia(
            title?.let { WebMediaFinder.decodeEntities(it) },
            cover,
            duration,
            if (video) out.values.toList() else emptyList(),
            tiktok?.images.orEmpty(),
            tiktok?.music
        )
    }

    /** True when the page's TikTok video-detail status code is one of the "gone" codes. */
    fun tikTokGone(html: String): Boolean {
        // A missing statusCode, or one too large for Int, returns false.
        val code = TIKTOK_STATUS.find(html)?.groupValues?.get(1)?.toIntOrNull() ?: return false
        return code in TIKTOK_GONE
    }

    internal fun tikTokItem(html: String): TikTokItem? {
        val marker = "\"itemStruct\":"
        val idx = html.indexOf(marker).takeIf { it >= 0 } ?: return null
        val start = html.indexOf('{', idx)
        if (start < 0) return null
        val obj = balanced(html, start) ?: return null
        val root = try { json.parseToJsonElement(obj) as? JsonObject } catch (e: Throwable) { null } ?: return null
        val video = root["video"] as? JsonObject
        val author = (root["author"] as? JsonObject)?.let { str(it, "uniqueId") }
        // Collapses line breaks and runs of spaces, and treats an all-blank desc as absent.
        val desc = str(root, "desc")?.replace(Regex("""\s+"""), " ")?.trim()?.takeIf { it.isNotEmpty() }
        val kind = if (root["imagePost"] is JsonObject) "photo" else "video"
        return TikTokItem(
            title = desc
                ?: (if (author != null) "TikTok $kind by @$author" else "TikTok $kind ${str(root, "id") ?: ""}".trim()),
            cover = video?.let { str(it, "cover") } ?: video?.let { str(it, "originCover") },
            durationSec = (video?.get("duration") as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.takeIf { it > 0 },
            play = video?.let { str(it, "playAddr") } ?: video?.let { str(it, "downloadAddr") },
            // Slideshow: photo list lives in imagePost; the track is in music.playUrl.
            images = (root["imagePost"] as? JsonObject)?.let { post ->
                (post["images"] as? JsonArray)?.mapNotNull { img ->
                    ((img as? JsonObject)?.get("imageURL") as? JsonObject)
                        ?.get("urlList")?.let { it as? JsonArray }?.firstOrNull()
                        ?.jsonPrimitive?.contentOrNull
                }
            }.orEmpty(),
            music = (root["music"] as? JsonObject)?.let { str(it, "playUrl") }
        )
    }

    /**
     * Groups URLs by their directory. When there are several groups, only the one
     * whose directory contains an id token of the page URL (5+ alphanumerics with a
     * digit) is returned, or nothing. Pages with a single group pass through as-is.
     */
    private fun pickThisPagesGroup(items: List<Pair<String, String?>>, pageUrl: String): List<Pair<String, String?>> {
        if (items.isEmpty()) return items
        // The key drops the query and then the last path segment, so a/v/ab12cd/720.mp4?t=1 groups
        // under a/v/ab12cd.
        val groups = items.groupBy { it.first.substringBefore('?').substringBeforeLast('/') }
        if (groups.size == 1) return items
        // Tokens come from the path after the host and must contain a digit. A path
        // /watch/ab12cd/clip yields ab12cd but not watch or clip.
        val ids = Regex("[A-Za-z0-9]{5,}").findAll(pageUrl.substringAfter("://").substringAfter('/'))
            .map { it.value }.filter { id -> id.any(Char::isDigit) }.toSet()
        // The first group in map order containing any token wins. If none do, this stage
        // contributes nothing.
        return groups.entries.firstOrNull { g -> ids.any { id -> g.key.contains(id) } }?.value ?: emptyList()
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    /** All VideoObject nodes, searching arrays, `@graph` and `video` recursively. */
    private fun videoObjects(e: JsonElement): List<JsonObject> = when (e) {
        is JsonArray -> e.flatMap { videoObjects(it) }
        is JsonObject -> {
            val type = e["@type"]
            // @type may be a single string or an array of types.
            val isVideo = (type as? JsonPrimitive)?.contentOrNull == "VideoObject" ||
                (type as? JsonArray)?.any { (it as? JsonPrimitive)?.contentOrNull == "VideoObject" } == true
            (if (isVideo) listOf(e) else emptyList()) +
                (e["@graph"]?.let { videoObjects(it) } ?: emptyList()) +
                (e["video"]?.let { videoObjects(it) } ?: emptyList())
        }
        else -> emptyList()
    }

    /**
     * Null for missing keys, non-primitive values, JSON null and blank strings.
     */
    private fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /** The bracketed JSON value starting at [start], honouring strings; null if unbalanced within 500000 chars. */
    fun balanced(s: String, start: Int): String? {
        // start must index the opening bracket. Any character other than '[' is paired with '}'.
        val open = s[start]
        val close = if (open == '[') ']' else '}'
        var depth = 0
        var inStr = false
        var esc = false
        var i = start
        // The 500000-character cap bounds the scan on huge pages. Hitting it returns null, like an
        // unbalanced value.
        while (i < s.length && i - start < 500000) {
            val c = s[i]
            if (inStr) {
                // An escaped character, such as \" inside a string, never ends the string.
                if (esc) esc = false
                else if (c == '\\') esc = true
                else if (c == '"') inStr = false
            } else {
                when (c) {
                    '"' -> inStr = true
                    // Only the opening bracket type is counted, and brackets inside strings are
                    // skipped. For example, [{"a":"]"}] is returned whole.
                    open -> depth++
                    close -> if (--depth == 0) return s.substring(start, i + 1)
                }
            }
            i++
        }
        return null
    }

    /**
     * "4K" gives 2160, "hd" gives 720 and "1080p" gives 1080. "HD 720" is not equal to "hd", so
     * its digits give 720. Null, digit-free labels and values outside 100..4320 give 0.
     */
    fun heightOf(label: String?): Int {
        if (label == null) return 0
        val l = label.lowercase()
        return when {
            l.contains("4k") || l.contains("2160") -> 2160
            l == "hd" -> 720
            l == "sd" -> 360
            else -> Regex("(\\d{3,4})").find(l)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 100..4320 } ?: 0
        }
    }

    /**
     * "720" becomes "720p"; "720p" and "HD" pass unchanged.
     */
    private fun prettyLabel(l: String): String = if (Regex("\\d{3,4}").matches(l)) "${l}p" else l

    /** ISO-8601 duration (PnDTnHnMnS) in seconds, or a plain number. */
    fun isoDuration(v: String): Double? {
        val m = Regex("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?").matchEntire(v.trim())
            ?: return v.toDoubleOrNull()
        // Groups that did not match are empty strings and count as 0.
        val (d, h, mi, s) = m.destructured
        return (d.toDoubleOrNull() ?: 0.0) * 86400 +
            (h.toDoubleOrNull() ?: 0.0) * 3600 +
            (mi.toDoubleOrNull() ?: 0.0) * 60 +
            (s.toDoubleOrNull() ?: 0.0)
    }

    /** `<meta property|name=prop content=…>` in either attribute order, entity-decoded. */
    private fun meta(html: String, prop: String): String? {
        // Escaping makes the dots and colons in property names match literally.
        val p = Regex.escape(prop)
        // The property-before-content order is tried first. The content value can contain neither
        // quote character.
        val raw = Regex("<meta[^>]+(?:property|name)=[\"']$p[\"'][^>]+content=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)
            ?: Regex("<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+(?:property|name)=[\"']$p[\"']", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)
        return raw?.let { WebMediaFinder.decodeEntities(it) }
    }

    /**
     * Finds the first "key":"value" pair anywhere in the page, whatever JSON object it belongs to.
     */
    private fun jsonString(html: String, key: String): String? =
        Regex("\"" + Regex.escape(key) + "\"\\s*:\\s*\"([^\"]+)\"").find(html)?.groupValues?.get(1)

    /**
     * Protocol-relative URLs get https. Anything else is resolved against the page URL, and if
     * that throws, the raw value is kept for add to check.
     */
    private fun absolutize(u: String, base: String): String =
        if (u.startsWith("//")) "https:$u"
        else runCatching { URI(base).resolve(u).toString() }.getOrDefault(u)

    /** Adds an absolute http(s) URL; an existing entry is only replaced to gain a label. */
    private fun add(
        out: LinkedHashMap<String, StreamCandidate>,
        pageUrl: String,
        raw: String?,
        label: String? = null,
        remoteList: Boolean = false,
        hls: Boolean = false
    ) {
        // Unescaping, trimming and resolving happen in that order. Any result not starting with
        // "http" is dropped, as is a null raw value.
        val u = raw?.let { WebMediaFinder.unescape(it) }?.trim()?.let { absolutize(it, pageUrl) }
            ?.takeIf { it.startsWith("http") } ?: return
        if (StreamResolver.isSegment(u)) return
        val h = heightOf(label)
        val existing = out[u]
        // An entry is replaced only when it lacks a label and the new one has one. The replacement
        // also takes the new flags, while LinkedHashMap keeps the key's original position.
        if (existing == null || existing.label == null && label != null) {
            // Height comes from the raw label, while the stored label is prettified. The hls flag
            // is also set when StreamResolver.isPlaylistUrl reports the URL.
            out[u] = StreamCandidate(u, label?.let { prettyLabel(it) }, h, remoteList, hls || StreamResolver.isPlaylistUrl(u))
        }
    }
}
