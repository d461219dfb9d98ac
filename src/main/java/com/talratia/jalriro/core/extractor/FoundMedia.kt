package com.talratia.jalriro.core.extractor

/**
 * A media URL with its MIME type and an optional quality label.
 */
data class FoundMedia(
    val url: String,
    val mimeType: String,
    val quality: String? = null,
    val height: Int = 0,
    val sizeBytes: Long = -1,
)
