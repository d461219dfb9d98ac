/*
 * Holds the fixed app name, link and metadata strings shared across the app. fileName appends
 * FILE_SUFFIX only when the name does not already end with it, so feeding its own output back in
 * adds nothing more.
 */
package com.talratia.jalriro.core.common

/** App branding pieces. */
object Branding {
    const val APP = "N Downloader"
    const val DOMAIN = "app-site.example"
    const val URL = "https://app-site.example/"
    const val GITHUB_URL = "https://github.com/example-user"
    const val TELEGRAM_URL = "https://t.me/example_channel"
    const val INSTAGRAM_URL = "https://www.instagram.com/example.user"
    const val WEBSITE_URL = "https://app-site.example/"
    const val FACEBOOK_URL = "https://www.facebook.com/share/EXAMPLE/"
    /**
     * The leading space and dash separate the suffix from the base name: "Clip" becomes "Clip"
     * plus this suffix, and passing that result back returns it unchanged.
     */
    const val FILE_SUFFIX = " - N Downloader"
    const val DESCRIPTION = "Downloaded with N Downloader"

    val KEYWORDS = listOf(
        "N Downloader",
        "N Downloader",
        "video downloader",
        "YouTube downloader",
        "YouTube to MP3",
        "YouTube to MP4",
        "Facebook video downloader",
        "Instagram reels downloader",
        "TikTok downloader without watermark",
        "4K video downloader",
        "HD video downloader",
        "music downloader",
        "MP3 converter",
        "offline video player",
        "free video downloader",
        "status saver",
    )

    const val ENCODER = "N Downloader"

    /** Ensure the file name suffix is present. Idempotent. */
    fun fileName(base: String): String =
        if (base.endsWith(FILE_SUFFIX)) base else base + FILE_SUFFIX
}
