/*
 * Describes one media item, image or video, by its URL, optional thumbnail and pixel size.
 */
package com.talratia.jalriro.core.extractor

data class InstagramItem(
    val isVideo: Boolean,
    val url: String,
    val thumbnail: String?,
    val width: Int,
    val height: Int,
)
