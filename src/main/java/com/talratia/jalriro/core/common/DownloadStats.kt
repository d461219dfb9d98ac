/*
 * Reduces a failed lookup to the short labels the analytics events carry: a reason bucket read
 * from the error text, and the site (host without www./m.) the link pointed at.
 */
package com.talratia.jalriro.core.common

object DownloadStats {
    private val liveWord = Regex("""\blive\b""")

    /** The reason bucket of an error message; the first matching rule wins. */
    fun findReason(error: String?): String {
        val e = error.orEmpty().lowercase()
        return when {
            e.isBlank() -> "unknown"
            liveWord.containsMatchIn(e) -> "live"
            "removed" in e || "private" in e || "http 404" in e -> "removed"
            "drm" in e || "protected" in e -> "drm"
            "login" in e || "sign-in" in e || "sign in" in e -> "login"
            "no internet" in e || "unknownhost" in e || "unable to resolve host" in e -> "offline"
            "timed out" in e || "timeout" in e -> "timeout"
            "http 403" in e || "http 410" in e || "expired" in e -> "forbidden"
            "no video found" in e || "couldn't get" in e || "couldn't read" in e -> "no_media"
            "unsupported" in e || "not supported" in e -> "unsupported"
            else -> "other"
        }
    }

    /** The link's host, e.g. "youtube.com"; null when the URL has none. */
    fun site(url: String?): String? = Urls.host(url)?.lowercase()
}
