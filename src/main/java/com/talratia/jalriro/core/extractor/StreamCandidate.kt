/*
 * One stream URL found on a page or sniffed from its requests, with the quality label and height
 * the page declared for it, whether it points at a list of further streams (a JSON stream list)
 * and whether it is an HLS playlist.
 */
package com.talratia.jalriro.core.extractor

data class StreamCandidate(
    val url: String,
    val label: String? = null,
    val height: Int = 0,
    /** The URL returns a list of streams rather than a stream. */
    val remoteList: Boolean = false,
    val isHls: Boolean = false,
)
