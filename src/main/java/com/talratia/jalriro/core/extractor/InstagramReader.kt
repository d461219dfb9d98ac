/*
 * Reads one Instagram post or reel for the embedded browser, which fetches inside the page so the
 * user's session applies. shortcode picks the post code out of a /p/, /reel/, /reels/ or /tv/
 * link; apiUrl turns it into the web API's media-info address (the media id is the shortcode read
 * as a base-64 number), and embedUrl names the public embed page used when the API answers
 * nothing. parseApi reads the API's JSON, parseEmbed the embed page's HTML; both give an
 * InstagramPost with one item per photo or video (carousel children in order), or null.
 */
package com.talratia.jalriro.core.extractor

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger

object InstagramReader {
    /** Headers the web API expects from the instagram.com web app. */
    val API_HEADERS: Map<String, String> = mapOf(
        "X-IG-App-ID" to "936619743392459",
        "X-Requested-With" to "XMLHttpRequest",
    )

    private val shortcodeRegex =
        Regex("""instagram\.com/(?:[A-Za-z0-9_.]+/)?(?:p|reel|reels|tv)/([A-Za-z0-9_-]+)""")

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /** The post code of an Instagram post or reel link, or null for any other URL. */
    fun shortcode(url: String): String? = shortcodeRegex.find(url)?.groupValues?.get(1)

    fun apiUrl(shortcode: String): String {
        // Private-post codes carry a suffix after the first 11 characters; the id is in those 11.
        val id = shortcode.take(11).fold(BigInteger.ZERO) { acc, c ->
            acc.shiftLeft(6).add(BigInteger.valueOf(ALPHABET.indexOf(c).toLong()))
        }
        return "https://www.instagram.com/api/v1/media/$id/info/"
    }

    fun embedUrl(shortcode: String): String = "https://www.instagram.com/p/$shortcode/embed/captioned/"

    /** The post in a media-info reply, or null when it holds no usable media. */
    fun parseApi(json: String): InstagramPost? = runCatching {
        val item = JSONObject(json).optJSONArray("items")?.optJSONObject(0) ?: return null
        val children = item.optJSONArray("carousel_media")
        val media = if (children != null && children.length() > 0) {
            (0 until children.length()).mapNotNull { children.optJSONObject(it)?.let(::apiItem) }
        } else {
            listOfNotNull(apiItem(item))
        }
        if (media.isEmpty()) return null
        val owner = item.optJSONObject("user")?.optString("username")?.takeIf { it.isNotBlank() }
        val caption = item.optJSONObject("caption")?.optString("text").orEmpty()
        InstagramPost(
            title = titleOf(caption, owner),
            owner = owner,
            thumbnail = media.first().thumbnail ?: media.first().url,
            items = media,
            durationSec = item.optDouble("video_duration").takeIf { !it.isNaN() },
        )
    }.getOrNull()

    /** A video when the entry has video versions (the largest wins), else its largest image. */
    private fun apiItem(o: JSONObject): InstagramItem? {
        val image = largest(o.optJSONObject("image_versions2")?.optJSONArray("candidates"))
        val video = largest(o.optJSONArray("video_versions"))
        val pick = video ?: image ?: return null
        return InstagramItem(
            isVideo = video != null,
            url = pick.getString("url"),
            thumbnail = image?.optString("url"),
            width = pick.optInt("width"),
            height = pick.optInt("height"),
        )
    }

    private fun largest(arr: JSONArray?): JSONObject? {
        if (arr == null) return null
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("url").startsWith("http") }
            .maxByOrNull { it.optInt("width").toLong() * it.optInt("height") }
    }

    /** The post read from the embed page's data block, or its images; null when neither is there. */
    fun parseEmbed(html: String): InstagramPost? {
        // The embed page carries its data as JSON escaped inside a script string, sometimes twice.
        var text = html
        repeat(2) { text = text.replace("\\\\", "\\").replace("\\/", "/").replace("\\\"", "\"").replace("\\u0026", "&") }
        val videos = Regex(""""video_url":"(http[^"]+)"""").findAll(text).map { it.groupValues[1] }.distinct().toList()
        val images = Regex(""""display_url":"(http[^"]+)"""").findAll(text).map { it.groupValues[1] }.distinct().toList()
            .ifEmpty {
                Regex("""class="EmbeddedMediaImage"[^>]*src="([^"]+)"""").findAll(html)
                    .map { it.groupValues[1].replace("&amp;", "&") }.toList()
            }
        // Where videos are present the images are their posters, so only the videos are items.
        val items = videos.map { InstagramItem(true, it, images.firstOrNull(), 0, 0) }
            .ifEmpty { images.map { InstagramItem(false, it, it, 0, 0) } }
        if (items.isEmpty()) return null
        val owner = Regex(""""username":"([^"]+)"""").find(text)?.groupValues?.get(1)
            ?: Regex("""class="UsernameText"[^>]*>([^<]+)<""").find(html)?.groupValues?.get(1)
        return InstagramPost(titleOf("", owner), owner, images.firstOrNull(), items)
    }

    /** The caption's first line (at most 80 characters), else "Instagram post by @owner". */
    private fun titleOf(caption: String, owner: String?): String =
        caption.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(80)
            ?: owner?.let { "Instagram post by @$it" } ?: "Instagram post"
}
