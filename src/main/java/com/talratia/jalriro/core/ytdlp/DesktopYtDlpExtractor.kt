/*
 * The universal extractor over the yt-dlp program (found by Tools.ytdlp). extract runs
 * `yt-dlp -J --no-warnings` on the page, with the browser's exported cookies (<data>/cookies.txt)
 * when that file exists and the caller's headers, and maps the formats of the JSON it prints to
 * download options: the best audio-only format, then one video option per height, a format with
 * its own audio preferred over a video-only one paired with that best audio. Only plain HTTP and
 * HLS formats are offered, the two the download engine fetches. version and update run
 * `yt-dlp --version` and `yt-dlp -U`.
 */
package com.talratia.jalriro.core.ytdlp

import com.talratia.jalriro.core.common.DesktopDirs
import com.talratia.jalriro.core.common.Tools
import com.talratia.jalriro.core.extractor.ExtractedPage
import com.talratia.jalriro.core.extractor.UniversalExtractor
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.StreamProtocol
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DesktopYtDlpExtractor : UniversalExtractor {

    /** Cookies the embedded browser writes in Netscape format. */
    private val cookies = File(DesktopDirs.data, "cookies.txt")

    /** True when the yt-dlp program was found. */
    override val isReady: Boolean get() = File(Tools.ytdlp).canExecute()

    /** yt-dlp's version line, or null when the program can't be run. */
    fun version(): String? = run("--version")?.lineSequence()?.firstOrNull()?.trim()?.ifBlank { null }

    /** Updates yt-dlp in place; the new version, or null when the update failed. */
    override suspend fun update(): String? = withContext(Dispatchers.IO) {
        if (run("-U") == null) null else version()
    }

    override suspend fun extract(url: String, headers: Map<String, String>): ExtractedPage? =
        withContext(Dispatchers.IO) {
            val args = buildList {
                add("-J"); add("--no-warnings")
                if (cookies.isFile) { add("--cookies"); add(cookies.path) }
                headers.forEach { (k, v) -> add("--add-header"); add("$k:$v") }
                add(url)
            }
            val out = run(*args.toTypedArray()) ?: return@withContext null
            runCatching { page(JSONObject(out)) }.getOrNull()
        }

    /** Runs yt-dlp with the arguments; its standard output, or null on a start failure or an exit code other than 0. */
    private fun run(vararg args: String): String? = runCatching {
        val p = ProcessBuilder(listOf(Tools.ytdlp) + args)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val text = p.inputStream.bufferedReader().readText()
        if (p.waitFor() == 0) text else null
    }.getOrNull()

    companion object {
        /** The page yt-dlp's JSON describes; null when it offers no HTTP or HLS format. */
        internal fun page(info: JSONObject): ExtractedPage? {
            // A single-file page carries its one format at the top level.
            val list = info.optJSONArray("formats")
            val formats = (0 until (list?.length() ?: 0)).mapNotNull { list!!.optJSONObject(it) }
                .ifEmpty { listOf(info) }
                .filter { it.optString("url").startsWith("http") && protocolOf(it) != null }
            val duration = info.optDouble("duration").takeIf { it > 0 }
            // An unknown codec (null) counts as present: a direct file carries both tracks.
            fun JSONObject.carries(codec: String) = optString(codec, "") != "none"
            val audio = formats.filter { !it.carries("vcodec") && it.carries("acodec") }
                .maxByOrNull { it.optDouble("abr", it.optDouble("tbr", 0.0)) }
            val options = mutableListOf<DownloadOption>()
            audio?.let { a ->
                val ext = a.optString("ext", "m4a")
                val kbps = a.optDouble("abr", a.optDouble("tbr", 0.0)).toInt()
                options += DownloadOption(
                    "yt-a${a.optString("format_id")}", FormatKind.AUDIO,
                    if (kbps > 0) "${ext.uppercase()} (${kbps}K)" else ext.uppercase(), "Audio", ext,
                    if (ext == "m4a") "audio/mp4" else "audio/$ext", a.getString("url"),
                    sizeBytes = sizeOf(a), bitrate = kbps, protocol = protocolOf(a)!!,
                )
            }
            // Per height, a format with its own audio wins over a video-only one, then the higher
            // bitrate; formats of unknown height stay apart by URL.
            formats.filter { it.carries("vcodec") && (it.carries("acodec") || audio != null) }
                .groupBy { resOf(it).takeIf { r -> r > 0 }?.toString() ?: it.getString("url") }
                .values.map { same -> same.sortedWith(compareBy({ !it.carries("acodec") }, { -it.optDouble("tbr", 0.0) })).first() }
                .sortedBy { resOf(it) }
                .forEach { v ->
                    val res = resOf(v)
                    val merge = if (v.carries("acodec")) null else audio
                    val protocol = protocolOf(v)!!
                    val ext = if (protocol == StreamProtocol.HLS) "mp4" else v.optString("ext", "mp4")
                    options += DownloadOption(
                        "yt-v${v.optString("format_id")}", FormatKind.VIDEO,
                        if (res > 0) "${res}p" else "Video", ext.uppercase(), ext, "video/$ext",
                        v.getString("url"), merge?.getString("url"),
                        sizeOf(v), merge?.let { sizeOf(it) } ?: -1, height = res,
                        label = if (res >= 1080) "HD" else null, protocol = protocol,
                    )
                }
            if (options.isEmpty()) return null
            val headers = info.optJSONObject("http_headers")
                ?.let { h -> h.keySet().associateWith { h.optString(it) } }.orEmpty()
            return ExtractedPage(
                info.optString("title").ifBlank { "Video" },
                info.optString("thumbnail").ifBlank { null },
                duration,
                options,
                headers,
            )
        }

        /** HTTP or HLS; null for the protocols the engine can't fetch (DASH segments, RTMP ...). */
        private fun protocolOf(f: JSONObject): StreamProtocol? = when (f.optString("protocol", "https")) {
            "http", "https" -> StreamProtocol.HTTP
            "m3u8", "m3u8_native" -> StreamProtocol.HLS
            else -> null
        }

        /** The shorter side, so portrait videos read as their quality; 0 when unknown. */
        private fun resOf(f: JSONObject): Int {
            val w = f.optInt("width")
            val h = f.optInt("height")
            return if (w in 1 until h) w else h
        }

        private fun sizeOf(f: JSONObject): Long =
            f.optLong("filesize").takeIf { it > 0 } ?: f.optLong("filesize_approx").takeIf { it > 0 } ?: -1
    }
}
