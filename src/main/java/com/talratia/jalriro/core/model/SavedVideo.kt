/*
 * A video saved to watch later, keyed by its page URL, with the card data and when it was saved.
 */
package com.talratia.jalriro.core.model

data class SavedVideo(
    val url: String,
    val title: String,
    val thumbnail: String?,
    val uploader: String,
    val durationSec: Long,
    val savedAt: Long,
)
