package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.common.DeviceCodecs
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.FormatKind
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Bilibili extractor built on the public web API. Requests carry a buvid3
  * visitor cookie (from the spi endpoint) unless the caller already sends one. */
class BilibiliReader(private val client: OkHttpClient) : UniversalExtractor {

    override val isReady = true

    override suspend fun update(): String? = null

    @Volatile private var visitor: String? = null

    /**
     * Runs on the IO dispatcher because every network call below is a blocking OkHttp execute; any
     * unmatched host, unresolvable short link, missing id, missing cookie, failed API reply or
     * empty option list yields null rather than a page.
     */
    override suspend fun extract(url: String, headers: Map<String, String>): ExtractedPage? =
        withContext(Dispatchers.IO) {
            if (!isBilibili(url)) return@withContext null
            val target = if (hostOf(url) == "b23.tv") {
                // A failure while following the short link is caught and ends the extraction with
                // null instead of throwing.
                runCatching { resolveRedirect(url) }.getOrNull() ?: return@withContext null
            } else url
            val vid = videoId(target) ?: return@withContext null
            // The caller's Cookie header is reused only when it already holds buvid3; otherwise
            // the cached or freshly fetched visitor cookie is used, and without either nothing is
            // extracted.
            val cookie = headers["Cookie"]?.takeIf { "buvid3" in it }
                ?: visitorCookie() ?: return@withContext null
            val api = mapOf(
                "User-Agent" to (headers["User-Agent"]
                    ?: "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"),
                "Referer" to "https://www.bilibili.com/",
                "Cookie" to cookie,
            )
            // videoId lowercases av ids, so the prefix strip works: av170001 becomes aid=170001,
            // while BV ids are sent whole as bvid.
            val idParam = if (vid.startsWith("BV")) "bvid=$vid"
                          else "aid=${vid.removePrefix("av")}"

            val view = get("https://api.bilibili.com/x/web-interface/view?$idParam", api)
                ?.optJSONObject("data") ?: return@withContext null
            val part = partOf(target)
            val pages = view.optJSONArray("pages")
            // The one-based part number is clamped to the page list, so ?p=5 on a two-page video
            // picks index 1; with no pages the index is 0, page is null and the view's own cid and
            // duration are used.
            val page = pages?.optJSONObject((part - 1).coerceIn(0, (pages.length() - 1).coerceAtLeast(0)))
            val cid = page?.optLong("cid")?.takeIf { it > 0 } ?: view.optLong("cid")

            val playData = get(
                "https://api.bilibili.com/x/player/playurl" +
                    "?$idParam&cid=$cid&qn=127&fnval=4048&fourk=1", api)
                ?.optJSONObject("data") ?: return@withContext null

            val duration = page?.optLong("duration")?.takeIf { it > 0 }
                ?: view.optLong("duration")
            val rawTitle = view.optString("title")
            // Multi-part videos get the part name appended, as "Title - Intro"; a blank part name
            // leaves "Title - ", which trimEnd cuts back to "Title".
            val title =
                if ((pages?.length() ?: 0) > 1) "$rawTitle - ${page?.optString("part") ?: ""}".trimEnd(' ', '-')
                else rawTitle
            // A zero duration makes every size in the options -1.
            val options = options(playData, duration.toDouble(), DeviceCodecs.canDecodeAv1)
            if (options.isEmpty()) return@withContext null
            // The headers carry only the user agent and referer, not the cookie; the
            // thumbnail is upgraded to https and a blank one becomes null.
            ExtractedPage(
                title = title,
                thumbnail = view.optString("pic").replace("http://", "https://").ifBlank { null },
                durationSec = duration.toDouble(),
                options = options,
                headers = mapOf(
                    "User-Agent" to api.getValue("User-Agent"),
                    "Referer" to "https://www.bilibili.com/",
                ),
            )
        }

    /**
     * Shared by all API calls: it returns the parsed body only for an HTTP success whose JSON
     * envelope has code 0, and null otherwise.
     */
    private fun get(url: String, headers: Map<String, String>): JSONObject? {
        val request = Request.Builder().url(url).apply {
            headers.forEach { (k, v) -> header(k, v) }
        }.build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val json = JSONObject(resp.body.string())
            // A reply with no code field falls back to -1 and is rejected.
            return if (json.optInt("code", -1) == 0) json else null
        }
    }

    /** Fetches a buvid3 visitor cookie and caches it once a call succeeds. */
    private fun visitorCookie(): String? {
        // A cached cookie skips the network; failures are not cached, so the next call tries
        // again.
        visitor?.let { return it }
        val b3 = runCatching {
            get("https://api.bilibili.com/x/frontend/finger/spi",
                mapOf("User-Agent" to "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"))
                ?.optJSONObject("data")?.optString("b_3")
                ?.takeIf { it.isNotBlank() }?.let { "buvid3=$it" }
        }.getOrNull() ?: return null
        visitor = b3
        return b3
    }

    private fun resolveRedirect(url: String): String {
        val request = Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36")
            .build()
        // The URL is read from the final response's request, which is the address reached after
        // any redirects the client followed.
        return client.newCall(request).execute().use { it.request.url.toString() }
    }

    companion object {
        private fun hostOf(url: String): String? = runCatching {
            URI(url.trim()).host?.lowercase()?.removePrefix("www.")?.removePrefix("m.")
        }.getOrNull()

        fun isBilibili(url: String): Boolean {
            val host = hostOf(url)
            return host == "bilibili.com" || host == "b23.tv"
        }

        fun videoId(url: String): String? {
            if (hostOf(url) != "bilibili.com") return null
            // Only paths under /video/ on the main host match, taking BV plus ten characters or av
            // plus digits.
            return Regex("/video/(BV[0-9A-Za-z]{10}|av\\d+)", RegexOption.IGNORE_CASE)
                .find(url)?.groupValues?.get(1)?.let {
                    if (it.startsWith("av", ignoreCase = true)) it.lowercase() else it
                }
        }

        /**
         * The first p= query value is the part number; a missing or non-numeric value gives 1 and
         * p=0 is raised to 1.
         */
        internal fun partOf(url: String): Int =
            Regex("[?&]p=(\\d+)").find(url)?.groupValues?.get(1)?.toIntOrNull()?.coerceAtLeast(1) ?: 1

        /**
         * Builds the option list from the dash section of a playurl reply: one audio entry first,
         * then one video entry per resolution, each video paired with that same audio stream.
         */
        internal fun options(play: JSONObject, durationSec: Double, av1Playable: Boolean): List<DownloadOption> {
            val dash = play.optJSONObject("dash") ?: return emptyList()

            fun list(name: String): List<JSONObject> {
                val array = dash.optJSONArray(name) ?: return emptyList()
                return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            }

            // Accepts either spelling of the stream URL key, preferring baseUrl.
            fun JSONObject.url(): String = optString("baseUrl").ifBlank { optString("base_url") }
            // Estimates bytes from bits per second times seconds: 1,000,000 bandwidth over 120 s
            // gives 15,000,000 bytes; an unknown duration gives -1.
            fun sizeOf(o: JSONObject) =
                if (durationSec > 0) (o.optLong("bandwidth") * durationSec / 8).toLong() else -1L
            // Lower rank is preferred; 9 marks a codec that is not offered.
            // AV1 only counts when the device can decode it.
            fun codecRank(codecs: String) = when {
                codecs.startsWith("avc") -> 0
                codecs.startsWith("hev") || codecs.startsWith("hvc") -> 1
                codecs.startsWith("av01") && av1Playable -> 2
                else -> 9
            }

            // Only mp4a tracks qualify, and the one with the highest bandwidth wins.
            val audio = list("audio")
                .filter { it.optString("codecs").startsWith("mp4a") }
                .maxByOrNull { it.optLong("bandwidth") }

            // For each resolution keep the best-ranked codec, then the highest
            // bandwidth; list the results from lowest to highest resolution.
            val video = list("video")
                .filter { codecRank(it.optString("codecs")) < 9 && it.url().isNotBlank() }
                .groupBy { minOf(it.optInt("width"), it.optInt("height")) }
                .mapNotNull { (_, sameResolution) ->
                    sameResolution.minWithOrNull(
                        compareBy({ codecRank(it.optString("codecs")) }, { -it.optLong("bandwidth") }),
                    )
                }
                .sortedBy { minOf(it.optInt("width"), it.optInt("height")) }

            val out = mutableListOf<DownloadOption>()
            audio?.let {
                // The label shows bandwidth in thousands, so 128000 reads "M4A (128K)".
                out += DownloadOption(
                    "bili-a",
                    FormatKind.AUDIO,
                    "M4A (${it.optLong("bandwidth") / 1000}K)",
                    "Audio",
                    "m4a",
                    "audio/mp4",
                    it.url(),
                    sizeBytes = sizeOf(it),
                    bitrate = audio.optLong("bandwidth").let { bw -> (bw / 1000).toInt() },
                )
            }
            // Video entries need an audio stream to pair with, so without audio the list stays
            // empty and extract returns null.
            audio ?: return out
            video.forEach {
                val res = minOf(it.optInt("width"), it.optInt("height"))
                out += DownloadOption(
                    "bili-v$res",
                    FormatKind.VIDEO,
                    when {
                        // The label bands are inclusive upper bounds: 360 is Fast, 480 Standard,
                        // 720 High quality, 1080 Full HD, 1440 2K and 2160 4K.
                        res <= 360 -> "Fast (${res}p)"
                        res <= 576 -> "Standard (${res}p)"
                        res <= 720 -> "High quality (${res}p)"
                        res <= 1100 -> "Full HD (${res}p)"
                        else -> "${if (res >= 2000) "4K" else "2K"} (${res}p)"
                    },
                    "MP4",
                    "mp4", "video/mp4",
                    it.url(),
                    audioUrl = audio.url(),
                    sizeBytes = sizeOf(it),
                    audioSizeBytes = sizeOf(audio),
                    height = res,
                    label = if (res >= 1080) "HD" else null,
                )
            }
            // Audio comes first, followed by video from lowest to highest resolution.
            return out
        }
    }
}
