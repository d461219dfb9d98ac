/*
 * Keeps each event name in one place so every caller of Analytics.event sends the same string;
 * const values are inlined at compile time.
 */
package com.talratia.jalriro.core.analytics

// Event names passed to Analytics.event.
object Events {
    const val DOWNLOAD_STARTED = "download_started"
    const val DOWNLOAD_COMPLETED = "download_completed"
    const val DOWNLOAD_FAILED = "download_failed"
    const val SHARE_TO_DOWNLOAD = "share_to_download"
    const val SEARCH = "search"
    const val THEME_CHANGED = "theme_changed"
}
