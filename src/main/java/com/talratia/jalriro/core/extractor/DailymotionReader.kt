/*
 * Turns a Dailymotion page URL into playable streams. extract pulls an id with videoId, fetches
 * the player metadata JSON on the IO dispatcher, reduces it to a Meta with parse, and hands the
 * single HLS URL to the resolver. A bad URL, a non-2xx status, an exception during the request,
 * unusable JSON or an empty resolver result each make extract return null. The metadata request
 * and the returned play headers carry the same Referer and User-Agent.
 */
package com.talratia.jalriro.core.extractor

import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Native Dailymotion reader. Reads the player metadata JSON endpoint:
 *
 *   GET https://www.dailymotion.com/player/metadata/video/{id}
 *
 * The HLS entry of `qualities.auto` is handed to [StreamResolver], which
 * turns it into the playable options.
 */
class DailymotionReader(
    private val client: OkHttpClient,
    private val resolver: StreamResolver,
) : UniversalExtractor {
    override val isReady = true

    override suspend fun update(): String? = null

    override suspend fun extract(url: String, headers: Map<String, String>): ExtractedPage? {
        val id = videoId(url) ?: return null
        val meta = withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder()
                    .url("https://www.dailymotion.com/player/metadata/video/$id")
                    .header("User-Agent", headers["User-Agent"] ?: UA)
                    .header("Referer", "https://www.dailymotion.com/")
                    .build()
                client.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    JSONObject(r.body.string())
                }
            }.getOrNull()
        } ?: return null
        val parsed = parse(meta) ?: return null
        // The caller's User-Agent is reused when given, so stream requests match the metadata
        // request.
        val playHeaders = mapOf(
            "Referer" to "https://www.dailymotion.com/",
            "User-Agent" to (headers["User-Agent"] ?: UA),
        )
        val candidates = listOf(
            StreamCandidate(parsed.hlsUrl, isHls = true),
        )
        val videos = resolver.resolve(candidates, playHeaders, parsed.durationSec)
        // An empty list means the resolver found no playable option, so the page counts as
        // unextractable.
        if (videos.isEmpty()) return null
        return ExtractedPage(parsed.title, parsed.thumbnail, parsed.durationSec, videos, playHeaders)
    }

    data class Meta(
        val title: String,
        val thumbnail: String?,
        val durationSec: Double?,
        val hlsUrl: String,
    )

    companion object {
        private const val UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"

        /**
         * Accepts 5 to 12 ASCII letters or digits in either case.
         */
        private val ID = Regex("^[a-z0-9]{5,12}$", RegexOption.IGNORE_CASE)

        fun videoId(url: String): String? {
            val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
            val host = uri.host?.lowercase()?.removePrefix("www.")?.removePrefix("m.") ?: return null
            val path = uri.rawPath.orEmpty()
            val raw = when {
                // dai.ly/{id} — path is just the id.
                host == "dai.ly" -> path.trim('/').substringBefore('/')
                // /video/{id} or /embed/video/{id}, optionally with a slug after.
                host == "dailymotion.com" ->
                    Regex("""/(?:embed/)?video/([^/?#_]+)""").find(path)?.groupValues?.get(1)
                // Other dailymotion.com subdomains carry the id as ?video={id}.
                host.endsWith(".dailymotion.com") ->
                    uri.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("video=") }
                        ?.substringAfter('=')
                else -> null
            }
            return raw?.takeIf { ID.matches(it) }
        }

        /** Parses the metadata JSON; null when it has an error, protected delivery or no HLS URL. */
        internal fun parse(o: JSONObject): Meta? {
            // Protected delivery is rejected outright rather than attempting its streams.
            if (o.has("error") || o.optBoolean("protected_delivery")) return null
            val auto = o.optJSONObject("qualities")?.optJSONArray("auto") ?: return null
            val hlsEntry = (0 until auto.length())
                .mapNotNull { auto.optJSONObject(it) }
                .firstOrNull { it.optString("type").contains("mpegurl", ignoreCase = true) }
            // The ifBlank lambda returns from parse itself when no mpegurl entry exists or its url
            // is empty.
            val hls = hlsEntry?.optString("url").orEmpty().ifBlank { return null }
            // Largest thumbnail by the numeric-string keys Dailymotion uses.
            val thumbs = o.optJSONObject("thumbnails")
            // Non-numeric keys rank as 0, so keys "120", "720" and "x" pick "720"; a blank value
            // under the winning key yields no thumbnail rather than trying the next key.
            val thumb = thumbs?.keys()?.asSequence()
                ?.maxByOrNull { it.toIntOrNull() ?: 0 }
                ?.let { thumbs.optString(it) }
                ?.ifBlank { null }
            // optDouble gives NaN for a missing duration, so missing, zero and negative values all
            // become null.
            return Meta(
                title = o.optString("title").ifBlank { "Dailymotion video" },
                thumbnail = thumb,
                durationSec = o.optDouble("duration").let { if (it.isNaN() || it <= 0) null else it },
                hlsUrl = hls,
            )
        }
    }
}
