/*
 * Pairs one bulk item with its link state and optional live task, and derives the fraction of
 * bytes done for progress display.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.downloadsheet.BulkItem
import com.talratia.jalriro.core.model.DownloadTask
import kotlin.ranges.coerceAtLeast

/** One item of a bulk job with its download state. */
data class BulkRow(
    val item: BulkItem,
    /** Where this link is right now. */
    val state: LinkState,
    /** The live task, when there is one. Supplies byte progress. */
    val task: DownloadTask?,
) {
    /** 0..1 while downloading and the total is known, else null. */
    val progress: Float?
        get() {
            val t = task ?: return null
            if (state != LinkState.DOWNLOADING || t.totalBytes <= 0) return null
            // Negative audio counts are clamped to zero; 40 of 100 video bytes plus 10 of 20 audio
            // bytes gives 50/120, about 0.42.
            val done = t.downloadedBytes + t.audioDownloadedBytes.coerceAtLeast(0)
            val total = t.totalBytes + t.audioTotalBytes.coerceAtLeast(0)
            return done.toFloat() / total.toFloat()
        }
}
