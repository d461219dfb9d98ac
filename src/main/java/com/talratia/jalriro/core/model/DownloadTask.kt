/*
 * Holds the state of one download as an immutable data class: the media's source, its output path,
 * byte counts for a video stream and an optional separate audio stream, status, scheduling and
 * clip settings. Changes are made through copy(), and isClip, progress and fileName are recomputed
 * from the stored fields on every read.
 */
package com.talratia.jalriro.core.model

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Progress/status/metadata model for a single download. */
data class DownloadTask(
    val id: Long = 0,
    val title: String,
    /**
     * The original page URL the user pasted (e.g. youtube.com/watch?v=…). `url` below is
     * the resolved stream URL, which may differ from the page the media came from.
     */
    val pageUrl: String?,
    /**
     * Display domain for the card ("youtube.com", "example.com").
     */
    val sourceHost: String?,
    val thumbnail: String?,
    val url: String,             // URL used to download (video stream, audio, page, …)
    val audioUrl: String?,       // separate audio stream URL to mux in (null if not needed)
    val filePath: String,             // output file path
    val mimeType: String,
    val type: ContentType,
    val quality: String?,             // user-facing quality ("1080p")
    val totalBytes: Long = -1,        // video size
    val downloadedBytes: Long = 0,
    val audioTotalBytes: Long = -1,   // separate audio size (if any)
    val audioDownloadedBytes: Long = 0,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val error: String? = null,
    val durationSec: Long = -1,       // media length; -1 if unknown
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long = 0L,       // completion time; 0 if not completed
    val inVault: Boolean = false,     // kept in the Vault
    val deletedAt: Long = 0L,         // soft delete: >0 = in the bin since then (0 = live)
    val lastPlayedPositionMs: Long = 0L, // resume position in the player (0 = never played)
    val speedBps: Long = 0L,          // current speed (bytes/sec)
    val protocol: StreamProtocol = StreamProtocol.HTTP,
    /** Clip range (ms); the downloaded file is only the [start,end] portion. 0/0 = full. */
    val clipStartMs: Long = 0L,
    val clipEndMs: Long = 0L,
    /** Scheduled download: if >0, the download doesn't start before this time (millis). 0 = immediate download. */
    val startAfter: Long = 0L,
    /** true → wait for Wi-Fi, false → download on mobile data too. */
    val wifiOnly: Boolean = false,
) {
    /** true if a clip range is set ([clipEndMs] > [clipStartMs]). */
    val isClip: Boolean get() = clipEndMs > clipStartMs

    /** fraction ∈ 0..1 over the sum of both streams' totals (video + separate audio). */
    val progress: Float
        get() {
            // An unknown audio size (-1) is clamped to 0, so it adds nothing to the total; e.g. a
            // video of 800 bytes plus audio of -1 gives a total of 800.
            val total = totalBytes + audioTotalBytes.coerceAtLeast(0)
            // An unknown or zero video size gives no usable total, so progress reports 0 instead
            // of dividing by it.
            if (totalBytes <= 0) return 0f
            val done = downloadedBytes + audioDownloadedBytes
            // The result is clamped to 0..1, since downloaded bytes can exceed the known total;
            // e.g. 400+100 of 800+200 gives 0.5.
            return (done.toFloat() / total).coerceIn(0f, 1f)
        }
    /**
     * Takes the text after the last '/', so a path with no slash yields the whole path.
     */
    val fileName: String get() = filePath.substringAfterLast('/')
}
