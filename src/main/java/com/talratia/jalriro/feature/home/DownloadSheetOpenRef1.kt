/*
 * Callback that passes each media item it receives to the download sheet controller's open call.
 * It can be handed anywhere a media-item handler is expected.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.MediaItem

internal class DownloadSheetOpenRef1(
    private val receiver: DownloadSheetController,
) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) {
        receiver.open(item)
    }
}
