/*
 * Binds one media item to a download callback, giving a no-argument action that calls onDownload
 * with it.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

internal class ShortsGridDownloadAction(
    private val onDownload: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        onDownload(item)
    }
}
