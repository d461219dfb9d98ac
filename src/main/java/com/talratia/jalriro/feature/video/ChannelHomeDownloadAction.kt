/*
 * Captures a media item with onDownload, giving a zero-argument handler that forwards that item
 * when invoked.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

internal class ChannelHomeDownloadAction(
    private val onDownload: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        onDownload(item)
    }
}
