/*
 * Immutable description of one download: the media URL and optional separate audio URL, request
 * headers, stream protocol, clip range, extra images, target folder and scheduling limits, with
 * defaults for every optional field.
 */
package com.talratia.jalriro.core.model

/**
 * Unknown sizes and duration use -1 rather than null, so callers must check for negatives before
 * adding sizeBytes and audioSizeBytes; only title, url, ext and mimeType have no defaults.
 */
data class DownloadRequest(
    val title: String,
    val url: String,
    /** Separate audio stream URL, or null when there is none. */
    val audioUrl: String? = null,
    val ext: String,
    val mimeType: String,
    /** Page the media came from. */
    val pageUrl: String? = null,
    val thumbnail: String? = null,
    val quality: String? = null,
    val sizeBytes: Long = -1,
    /** Size of the separate audio part, -1 if unknown. */
    val audioSizeBytes: Long = -1,
    val durationSec: Long = -1,
    val headers: Map<String, String> = emptyMap(),
    val protocol: StreamProtocol = StreamProtocol.HTTP,
    val extractAudio: Boolean = false,
    /** Clip range in ms. */
    val clipStartMs: Long = 0,
    val clipEndMs: Long = 0,
    /** Extra image URLs besides the primary [url]. */
    val images: List<String> = emptyList(),
    /** Optional subfolder name. */
    val folder: String? = null,
    /** Don't start before this wall-clock time (ms); 0 = now. */
    val startAfter: Long = 0,
    /** Only run on WiFi. */
    val wifiOnly: Boolean = false,
)
