/*
 * Media-item handler bound to one download sheet controller. Each invocation forwards the given
 * item to that controller's open method.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.MediaItem

internal class DownloadSheetOpenRef2(
    private val receiver: DownloadSheetController,
) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) {
        receiver.open(item)
    }
}
