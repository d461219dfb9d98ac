/*
 * A record of a download the user deleted, kept so it can be found and fetched again: its page
 * and media URLs, card data, size, length and when it was deleted.
 */
package com.talratia.jalriro.core.model

data class DeletedDownload(
    val id: Long,
    val title: String,
    val pageUrl: String?,
    val url: String,
    val thumbnail: String?,
    val mimeType: String,
    val quality: String?,
    val sizeBytes: Long,
    val durationSec: Long,
    val deletedAt: Long,
)
