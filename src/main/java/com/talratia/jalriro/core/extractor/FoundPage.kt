/*
 * Holds what one page probe produced: page identity, found media, fetch headers, and an optional
 * duration, slideshow frames, audio track and gone flag. The candidates getter chooses the
 * renditions callers use, preferring declared ones.
 */
package com.talratia.jalriro.core.extractor

/**
 * The result of one page probe: the page's own title/thumbnail plus
 * every media URL found.
 */
data class FoundPage(
    val title: String,
    val thumbnail: String?,
    val pageUrl: String,
    val media: List<FoundMedia>,
    /** Headers required to fetch the media. */
    val headers: Map<String, String> = emptyMap(),
    /** Total length if known, seconds. */
    val durationSec: Double? = null,
    /** Declared renditions; [candidates] falls back to [media] when empty. */
    val declared: List<StreamCandidate> = emptyList(),
    /** Still-image frames. Empty = not a slideshow. */
    val photos: List<String> = emptyList(),
    /** Separate audio track URL, if any. */
    val music: String? = null,
    /** The source reported that this post no longer exists. */
    val gone: Boolean = false,
) {
    /** Video renditions: [declared], or [media] converted when nothing was declared. */
    val candidates: List<StreamCandidate>
        get() = declared.ifEmpty {
            // Reached only when declared is empty, so declared and media are never merged. Each
            // media keeps its url, quality and height, in the same order.
            media.map { StreamCandidate(it.url, it.quality, it.height) }
        }
}
