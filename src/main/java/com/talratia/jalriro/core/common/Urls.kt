package com.talratia.jalriro.core.common

/** URL / filename / platform helpers shared across features. */
object Urls {

    /**
     * Matches http or https, in any letter case, up to the first whitespace, angle bracket or
     * quote. Trailing punctuation is left in the match for callers to trim.
     */
    private val urlRegex = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)

    /** First http(s) URL found in free text. */
    fun extractUrl(text: String?): String? {
        if (text == null) return null
        return urlRegex.find(text)?.value?.trimEnd('.', ',', ')')
    }

    /**
     * Every distinct URL in a block of text, scanned line by line. Deduplicates modulo scheme +
     * `www.`/`m.` + trailing slash, and collapses all YouTube URL forms to the video id — the same
     * video shared as a long link, a `youtu.be` link and a `/shorts/` link counts once.
     */
    fun extractUrls(text: String): List<String> {
        // seen holds normalized dedupe keys. out keeps the first-seen URL in its original form and
        // in input order.
        val seen = HashSet<String>()
        val out = mutableListOf<String>()
        for (line in text.lineSequence()) {
            // Prefer explicit scheme URLs (the regex ends at whitespace); fall back to
            // schemeless host-looking tokens like youtu.be/xyz.
            var candidates = urlRegex.findAll(line).map { it.value }.toList()
            if (candidates.isEmpty()) {
                candidates = line.split(Regex("""\s+"""))
                    .filter { it.contains('.') && it.contains('/') && looksLikeUrl(it) }
                    .map { normalize(it) }
            }
            for (raw in candidates) {
                val url = raw.trimEnd('.', ',', ')', ';', ']', '"', '\'')
                val key = youtubeVideoId(url)?.let { "yt:$it" }
                    ?: url.lowercase()
                        .replace(Regex("""^https?://(www\.|m\.)?"""), "")
                        .trimEnd('/')
                // Keys of three characters or fewer are dropped. seen.add returns false for a
                // repeat key, so only the first URL for each key is kept.
                if (key.length > 3 && seen.add(key)) out += url
            }
        }
        return out
    }

    /** True when the URL path points at a media file (any host). */
    fun isMediaFile(url: String): Boolean {
        // The query and fragment are cut off first so "clip.mp4?x=1" yields "mp4". With no dot,
        // the empty default matches nothing in the set.
        val ext = url.substringBefore('#').substringBefore('?')
            .substringAfterLast('.', "").lowercase()
        return ext in setOf(
            "mp4", "m4v", "webm", "mkv", "mov", "m3u8", "mpd",
            "mp3", "m4a", "aac", "ogg", "opus", "flac", "wav",
            "jpg", "jpeg", "png", "webp", "gif",
        )
    }

    /** Looks like a URL even without a scheme (e.g. "youtube.com/watch?v=..."). */
    fun looksLikeUrl(text: String): Boolean {
        val t = text.trim()
        if (t.contains(' ')) return false
        return t.startsWith("http://", true) || t.startsWith("https://", true) ||
            Regex("""^[\w-]+(\.[\w-]+)+(/.*)?$""").matches(t)
    }

    /** Add https:// when the user typed a schemeless URL. */
    fun normalize(text: String): String {
        val t = text.trim()
        return if (t.startsWith("http://", true) || t.startsWith("https://", true)) t else "https://$t"
    }

    /**
     * A stable key for a directly pasted media-file URL: the path without query and fragment.
     * Paths containing `/video/tos/` whose last segment is at least 16 characters long, and
     * media files whose name is at least 12 characters long, get a key. Returns null for
     * anything else.
     */
    fun mediaFileKey(url: String): String? {
        val path = url.substringBefore('#').substringBefore('?')
        val name = path.substringAfterLast('/')
        val ext = name.substringAfterLast('.', "").lowercase()
        if ("/video/tos/" in path) {
            val id = path.trimEnd('/').substringAfterLast('/')
            // For /video/tos/ paths, the last non-empty segment must be at least 16 characters
            // long. The key keeps scheme and host because only the query and fragment were
            // removed.
            if (id.length >= 16) return path.trimEnd('/')
        }
        if (ext in setOf("mp4", "webm", "m4a", "mov", "mkv", "mp3") && name.length >= 12) return path
        return null
    }

    /** True when the URL has enough identity to name exactly one media item on the page. */
    fun namesOneMedia(url: String?): Boolean {
        if (url == null) return false
        // A URL that java.net.URI cannot parse gives an empty path instead of throwing.
        val rawPath = runCatching { java.net.URI(url).path }.getOrNull().orEmpty()
        val path = rawPath.trimEnd('/')
        val raw = url.lowercase()
        return when (platformOf(url)) {
            Platform.YOUTUBE -> youtubeVideoId(url) != null
            // TikTok needs a numeric id after /video/ or /photo/, or a vm. or vt. short-link host.
            Platform.TIKTOK -> Regex("""/(video|photo)/\d+""").containsMatchIn(path) ||
                host(url)?.let { it.startsWith("vm.") || it.startsWith("vt.") } == true
            Platform.INSTAGRAM ->
                Regex("""/(p|reel|reels|tv)/[^/]+|/stories/[^/]+/\d+""").containsMatchIn(path)
            Platform.FACEBOOK ->
                Regex("""/(videos|reel|reels|posts|permalink|watch|share)/|story_fbid=|[?&]v=\d|/photo""")
                    .containsMatchIn(raw)
            else -> if (host(url)?.let { it == "x.com" || it == "twitter.com" } == true) "/status/" in path else path.isNotEmpty()
        }
    }

    /** True when the title is empty, "video", or just names a platform. */
    fun isGenericTitle(title: String): Boolean {
        val t = title.trim().lowercase()
        if (t.isEmpty() || t == "video") return true
        // Matches a platform title alone or followed by " video", ignoring case, so "YouTube
        // Video" counts as generic.
        return Platform.entries.any { t == it.title.lowercase() || t == "${it.title.lowercase()} video" }
    }

    /** Host of a URL without the `www.` / `m.` prefix (e.g. "facebook.com"), or null. */
    fun host(url: String?): String? = try {
        url?.let { java.net.URI(it).host?.removePrefix("www.")?.removePrefix("m.") }
    } catch (_: Exception) { null }

    fun platformOf(url: String?): Platform {
        val h = host(url) ?: return Platform.OTHER
        // The first matching branch wins. contains() also matches subdomains such as
        // music.youtube.com.
        return when {
            h.contains("youtube.com") || h.contains("youtu.be") -> Platform.YOUTUBE
            h.contains("instagram.com") -> Platform.INSTAGRAM
            h.contains("facebook.com") || h.contains("fb.watch") || h.contains("fb.com") -> Platform.FACEBOOK
            h.contains("tiktok.com") -> Platform.TIKTOK
            h.contains("dailymotion.com") || h == "dai.ly" -> Platform.DAILYMOTION
            h.contains("vimeo.com") -> Platform.VIMEO
            h.contains("bilibili.com") || h == "b23.tv" -> Platform.BILIBILI
            h.contains("twitter.com") || h == "x.com" || h == "t.co" -> Platform.TWITTER
            h.contains("soundcloud.com") -> Platform.SOUNDCLOUD
            else -> Platform.OTHER
        }
    }

    /**
     * Make a string safe to use as a filename: replace path separators and reserved characters,
     * trim, cap the length *in bytes* (UTF-8), and strip trailing spaces, dots and underscores.
     * Falls back to "download" when nothing is left.
     */
    fun safeFileName(name: String, maxBytes: Int = 150): String {
        val clean = name.replace(Regex("""[\\/:*?"<>|\n\r\t]"""), "_").trim()
        val sb = StringBuilder()
        var bytes = 0
        var i = 0
        while (i < clean.length) {
            val cp = clean.codePointAt(i)
            // Measures the UTF-8 size of one code point: 1 byte for ASCII, 2 for "é", 4 for most
            // emoji.
            val len = String(Character.toChars(cp)).toByteArray().size
            // The loop stops before a code point that would exceed maxBytes, so a surrogate pair
            // is never split. With maxBytes 3, "aé€" stops after "aé" (3 bytes).
            if (bytes + len > maxBytes) break
            sb.appendCodePoint(cp)
            bytes += len
            i += Character.charCount(cp)
        }
        // Trimming can shorten the result further. Input made only of reserved characters becomes
        // underscores, which trim to blank and then to "download".
        return sb.toString().trimEnd(' ', '.', '_').ifBlank { "download" }
    }

    /**
     * Captures the 11-character id after a known path prefix. On watch URLs, v= may follow other
     * parameters. For example, "youtu.be/ABCDEFGHIJK?t=5" gives "ABCDEFGHIJK".
     */
    private val ytId = Regex("""(?:youtube\.com/(?:watch\?(?:.*&)?v=|shorts/|live/|embed/|v/)|youtu\.be/)([A-Za-z0-9_-]{11})""")

    fun youtubeVideoId(url: String?): String? =
        url?.let { ytId.find(it)?.groupValues?.get(1) }

    /** A Google search URL for the given query. */
    fun googleSearch(q: String): String =
        "https://www.google.com/search?q=" + java.net.URLEncoder.encode(q, "UTF-8")
}
