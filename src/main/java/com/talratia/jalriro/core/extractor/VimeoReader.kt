/*
 * Turns a Vimeo page or player URL into an ExtractedPage. extract gets the numeric id and optional
 * hash from the URL, fetches the player config JSON on the IO dispatcher, and calls parse to
 * reduce it to a Meta holding the title, thumbnail, duration, one HLS URL and progressive
 * URL/height pairs. Those streams become StreamCandidate values that go to resolver.resolve along
 * with the playback headers. A failed fetch, a non-success response, unreadable config or an empty
 * resolver result all end in null.
 */
package com.talratia.jalriro.core.extractor

import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Vimeo reader: reads the player config endpoint
 * https://player.vimeo.com/video/{id}/config and reports failure when it
 * cannot be read.
 */
class VimeoReader(private val client: OkHttpClient, private val resolver: StreamResolver) : UniversalExtractor {

    override val isReady = true
    override suspend fun update(): String? = null

    override suspend fun extract(url: String, headers: Map<String, String>): ExtractedPage? {
        val (id, hash) = videoId(url) ?: return null
        val ua = headers["User-Agent"]
            ?: "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"
        // For hash "abc12345" this gives "?h=abc12345"; without a hash the config URL has no
        // query.
        val hQuery = hash?.let { "?h=$it" } ?: ""
        val config = withContext(Dispatchers.IO) {
            // Network exceptions and malformed JSON both become null here, as does a non-success
            // status, so each leads to the return null below.
            runCatching {
                val req = Request.Builder()
                    .url("https://player.vimeo.com/video/$id/config$hQuery")
                    .header("User-Agent", ua)
                    .header("Referer", "https://vimeo.com/")
                    .build()
                client.newCall(req).execute().use { r ->
                    if (r.isSuccessful) JSONObject(r.body.string()) else null
                }
            }.getOrNull()
        } ?: return null

        val meta = parse(config) ?: return null
        val playHeaders = mapOf("Referer" to "https://player.vimeo.com/", "User-Agent" to ua)
        // An HLS candidate is always appended, with an empty URL when the config has none, and the
        // blank filter below drops it. For heights 720 and 360 with no HLS, two candidates
        // labelled "720p" and "360p" remain.
        val candidates = meta.progressive.map { (u, h) -> StreamCandidate(u, "${h}p", h) } +
            StreamCandidate(meta.hlsUrl ?: "", isHls = true)
        val kept = candidates.filter { it.url.isNotBlank() }
        val choices = resolver.resolve(kept, playHeaders, meta.durationSec)
        if (choices.isEmpty()) return null
        return ExtractedPage(meta.title, meta.thumbnail, meta.durationSec, choices, playHeaders)
    }

    data class Meta(
        val title: String,
        val thumbnail: String?,
        val durationSec: Double?,
        val hlsUrl: String?,
        val progressive: List<Pair<String, Int>>,
    )

    companion object {
        /** (videoId, hash) for vimeo.com/{id}, /{id}/{hash}, player/ URLs. */
        fun videoId(url: String): Pair<String, String?>? {
            val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
            val host = uri.host?.lowercase()?.removePrefix("www.") ?: return null
            if (host != "vimeo.com" && host != "player.vimeo.com") return null
            val parts = uri.rawPath?.split('/')?.filter { it.isNotBlank() } ?: return null
            // Takes the last all-digit segment of at least six characters, so in
            // /channels/staffpicks/123456789 the id is 123456789.
            val idIdx = parts.indexOfLast { it.length >= 6 && it.all { c -> c.isDigit() } }
            if (idIdx < 0) return null
            val id = parts[idIdx]
            // The hash may follow the id in the path ("/{id}/{hash}"); otherwise
            // it comes from the "h=" query parameter.
            val pathHash = parts.getOrNull(idIdx + 1)?.takeIf { it.matches(Regex("[0-9a-f]{8,}")) }
            // The query fallback keeps the raw text after "h=" without URL-decoding it.
            val hash = pathHash
                ?: uri.rawQuery?.split('&')?.firstOrNull { it.startsWith("h=") }?.substringAfter('=')
            return id to hash
        }

        internal fun parse(o: JSONObject): Meta? {
            val files = o.optJSONObject("request")?.optJSONObject("files") ?: return null
            val hls = files.optJSONObject("hls")?.let { hlsObj ->
                val cdns = hlsObj.optJSONObject("cdns") ?: return@let null
                // default_cdn is used only when it names a key in cdns. Otherwise the first key in
                // iteration order is used.
                val def = hlsObj.optString("default_cdn").takeIf { cdns.has(it) }
                    ?: cdns.keys().asSequence().firstOrNull() ?: return@let null
                cdns.optJSONObject(def)?.optString("url")?.takeIf { it.isNotBlank() }
            }
            val progressive = files.optJSONArray("progressive")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                    .mapNotNull { p -> p.optString("url").takeIf { it.isNotBlank() }?.let { it to p.optInt("height") } }
            } ?: emptyList()
            // A config with neither stream kind is treated as unusable.
            if (hls == null && progressive.isEmpty()) return null
            val video = o.optJSONObject("video")
            // Prefers thumbs.base and otherwise falls back to the value of the last key in
            // iteration order.
            val thumb = video?.optJSONObject("thumbs")?.let { t -> t.optString("base").ifBlank { t.keys().asSequence().mapNotNull { t.optString(it) }.lastOrNull() } }
            return Meta(
                title = video?.optString("title").orEmpty().ifBlank { "Vimeo video" },
                thumbnail = thumb?.ifBlank { null },
                durationSec = video?.optDouble("duration")?.takeIf { it > 0 && !it.isNaN() },
                hlsUrl = hls,
                progressive = progressive,
            )
        }
    }
}
