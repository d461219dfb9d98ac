/*
 * Describes one downloadable stream choice, which may pair a main stream with a separate audio
 * track, and derives a combined byte size from the two.
 */
package com.talratia.jalriro.core.model

/**
 * Both sizes default to -1 for unknown. For example, sizeBytes 5000 with audioSizeBytes 800 gives
 * a totalSize of 5800, while sizeBytes -1 gives -1 whatever the audio size.
 */
data class DownloadOption(
    val id: String,
    val kind: FormatKind,
    val title: String,
    val info: String,
    val ext: String,
    val mimeType: String,
    val url: String,
    val audioUrl: String? = null,// separate audio URL, or null
    val sizeBytes: Long = -1,
    val audioSizeBytes: Long = -1,
    val bitrate: Int = 0,
    val height: Int = 0,
    val label: String? = null,
    val protocol: StreamProtocol = StreamProtocol.HTTP,
    val extractAudio: Boolean = false,
    val thumbnail: String? = null,
    val images: List<String> = emptyList()
) {
    // -1 when the main stream size is unknown; an unknown audio size counts as 0
    val totalSize: Long
        get() = if (sizeBytes < 0) -1 else sizeBytes + audioSizeBytes.coerceAtLeast(0)
}
