/*
 * One row of the playback log: the key it was played under (a page URL or a local file path),
 * the title, the last position and length, when it was last opened, and its artwork and uploader.
 * progress and pageUrl are derived from those fields on every read.
 */
package com.talratia.jalriro.core.model

data class PlayHistoryEntry(
    val key: String,
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val openedAt: Long,
    val thumbnail: String? = null,
    val uploader: String? = null,
) {
    /** Watched fraction 0..1; 0 while the length is unknown. */
    val progress: Float
        get() = if (durationMs <= 0) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)

    /** The key when it is a web page (http/https), null for local files. */
    val pageUrl: String?
        get() = key.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }
}
