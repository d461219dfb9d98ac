/*
 * Helpers for the download sheet that format and parse clip times, narrow a DownloadRequest to a
 * chosen range, and build the choices for photo posts. Text parsed by parseClipTime gives the
 * range that clipRequest combines with the picked option, scaling its sizes by the clip's share of
 * the full duration. photoPostOptions works on its own and only builds DownloadOption values.
 */
package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.DownloadRequest
import com.talratia.jalriro.core.model.FormatKind

/** [ms] → `m:ss` / `h:mm:ss` for the clip fields. */
fun clipTime(ms: Long): String {
    // Negative input counts as zero and leftover milliseconds are dropped, so 3725999 gives
    // "1:02:05".
    val total = (ms.coerceAtLeast(0)) / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Parse `m:ss` / `h:mm:ss` (or bare seconds) into ms; null if unintelligible. */
fun parseClipTime(text: String): Long? {
    // A '.' also separates parts, so "1.30" reads the same as "1:30".
    val parts = text.trim().split(':', '.').map { it.trim() }
    // Each part may have at most four digits, which keeps the fold well inside Long.
    if (parts.isEmpty() || parts.size > 3 || parts.any { it.isEmpty() || !it.all(Char::isDigit) || it.length > 4 }) return null
    // Parts are read left to right, so "1:02:05" gives (1*60+2)*60+5 = 3725. Parts are not
    // range-checked, so "90" means 90 seconds.
    val seconds = parts.fold(0L) { acc, p -> acc * 60 + p.toLong() }
    return seconds * 1000
}

/**
 * Turn a picked format plus an in-video range into the [DownloadRequest] that fetches just that
 * slice. Both stream sizes are scaled by the selected fraction so the sheet shows a smaller size.
 */
fun clipRequest(
    request: DownloadRequest,
    option: DownloadOption,
    clip: LongRange,
    durationSec: Long,
): DownloadRequest {
    // For a clip of 30000..90000 in a 240-second video, the fraction is 60/240 = 0.25. With no
    // known duration the sizes stay whole.
    val fraction = if (durationSec > 0) {
        ((clip.last - clip.first) / 1000.0 / durationSec).coerceIn(0.0, 1.0)
    } else {
        1.0
    }
    return request.copy(
        title = "${request.title} (cut ${clipRequestLabel(clip.first)}-${clipRequestLabel(clip.last)})",
        sizeBytes = clipRequestScaled(fraction, option.sizeBytes),
        audioSizeBytes = clipRequestScaled(fraction, option.audioSizeBytes),
        durationSeconds = ((clip.last - clip.first) / 1000).coerceAtLeast(1),
        clipStartMs = clip.first,
        clipEndMs = clip.last,
    )
}

private fun clipRequestLabel(ms: Long): String {
    // 65000 gives "1m5s". Minutes always show once hours do, so 3600000 gives "1h0m0s".
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return (if (h > 0) "${h}h" else "") + (if (h > 0 || m > 0) "${m}m" else "") + "${s}s"
}

private fun clipRequestScaled(fraction: Double, bytes: Long): Long =
    if (bytes > 0) (bytes * fraction).toLong().coerceAtLeast(1) else bytes

/**
 * The choices a photo post offers: each photo as its own still, plus — when a music URL is
 * given — the whole deck with that music as one MP4.
 */
fun photoPostOptions(photos: List<String>, music: String?): List<DownloadOption> = buildList {
    if (music != null) {
        add(
            DownloadOption(
                formatId = "slides",
                kind = FormatKind.VIDEO,
                quality = "Video with sound",
                detail = "Photos with the post's music · MP4",
                ext = "mp4",
                mime = "video/mp4",
                videoUrl = music,
                posterUrl = photos.first(),
                imageUrls = photos,
            ),
        )
    }
    // Each formatId carries its index, so every photo gets a distinct id.
    photos.forEachIndexed { index, photo ->
        add(
            DownloadOption(
                formatId = "photo$index",
                kind = FormatKind.IMAGE,
                quality = "Photo ${index + 1}",
                detail = "JPG",
                ext = "jpg",
                mime = "image/jpeg",
                videoUrl = photo,
                posterUrl = photo,
            ),
        )
    }
}
