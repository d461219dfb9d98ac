/*
 * Hands a list of resolved items and a chosen quality to the batch downloader in one call.
 */
package com.talratia.jalriro.feature.video

import android.os.Parcelable
import com.talratia.jalriro.core.downloadsheet.BatchDownloader
import com.talratia.jalriro.core.downloadsheet.BatchQuality

// Passes the resolved items and the chosen quality on to the batch downloader.
private fun enqueueBatch(batch: BatchDownloader, quality: BatchQuality, all: List<*>) {
    // Callers must pass only Parcelable items, because this cast checks just that the value is a
    // List.
    @Suppress("UNCHECKED_CAST")
    batch.enqueue(all as List<Parcelable>, quality)
}
