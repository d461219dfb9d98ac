/*
 * Fetches a web page with desktop-browser headers and reads the media it declares through
 * PageMediaParser, giving a FoundPage with the fetch headers its media need. The companion holds
 * the text helpers the parsers share (HTML entities, JSON/JS string escapes) and the MIME type and
 * file extension guesses for a media URL.
 */
package com.talratia.jalriro.core.extractor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class WebMediaFinder(private val client: OkHttpClient) {

    /**
     * The page's media, or null when the page can't be loaded, is no page (a media file), or holds
     * neither media nor a "removed" status. Relative media URLs resolve against the URL reached
     * after redirects.
     */
    suspend fun find(url: String): FoundPage? = withContext(Dispatchers.IO) {
        val (html, pageUrl) = runCatching {
            val req = Request.Builder().url(url)
                .header("User-Agent", FacebookReader.DESKTOP_UA)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "en-US,en;q=0.9")
                .build()
            client.newCall(req).execute().use { r ->
                // Only a page is read: a media file or other download is left unread for the
                // universal extractor, however large it is.
                val page = r.body.contentType()
                    ?.let { it.type == "text" || listOf("html", "xml", "json").any(it.subtype::contains) } ?: true
                if (r.isSuccessful && page) r.body.string() to r.request.url.toString() else null
            }
        }.getOrNull() ?: return@withContext null
        val gone = PageMediaParser.tikTokGone(html)
        val media = PageMediaParser.parse(html, pageUrl)
        if (media == null && !gone) return@withContext null
        FoundPage(
            title = media?.title.orEmpty(),
            thumbnail = media?.thumbnail,
            pageUrl = pageUrl,
            media = media?.candidates.orEmpty().map { FoundMedia(it.url, mimeFor(it.url), it.label, it.height) },
            headers = mapOf("User-Agent" to FacebookReader.DESKTOP_UA, "Referer" to pageUrl),
            durationSec = media?.durationSec,
            declared = media?.candidates.orEmpty(),
            photos = media?.photos.orEmpty(),
            music = media?.music,
            gone = gone,
        )
    }

    companion object {
        /** HTML entities (named and numeric) decoded, e.g. "Tom &amp; Jerry" gives "Tom & Jerry". */
        fun decodeEntities(s: String): String = FacebookReader.htmlDecode(s)

        /**
         * A URL as written inside a JSON or script string: "\/" becomes "/", "\u0026" and "&amp;"
         * become "&", so "https:\/\/a.b\/v.mp4?x=1\u0026y=2" gives "https://a.b/v.mp4?x=1&y=2".
         */
        fun unescape(s: String): String =
            Regex("""\\u([0-9a-fA-F]{4})""").replace(s) { it.groupValues[1].toInt(16).toChar().toString() }
                .replace("\\/", "/")
                .replace("&amp;", "&")

        /** The MIME type a URL's file extension names; video/mp4 when it names none known. */
        fun mimeFor(url: String): String =
            when (url.substringBefore('#').substringBefore('?').substringAfterLast('.', "").lowercase()) {
                "m3u8", "m3u" -> "application/vnd.apple.mpegurl"
                "webm" -> "video/webm"
                "mov" -> "video/quicktime"
                "mkv" -> "video/x-matroska"
                "m4a" -> "audio/mp4"
                "mp3" -> "audio/mpeg"
                "aac" -> "audio/aac"
                "ogg", "opus" -> "audio/ogg"
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "webp" -> "image/webp"
                else -> "video/mp4"
            }

        /** The file extension for a MIME type; HLS is saved as mp4, unknown types too. */
        fun extFor(mime: String): String = when (mime.substringBefore(';').trim().lowercase()) {
            "video/webm" -> "webm"
            "video/quicktime" -> "mov"
            "video/x-matroska" -> "mkv"
            "audio/mp4", "audio/x-m4a" -> "m4a"
            "audio/mpeg" -> "mp3"
            "audio/aac" -> "aac"
            "audio/ogg" -> "ogg"
            "audio/webm" -> "webm"
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "mp4"
        }
    }
}
