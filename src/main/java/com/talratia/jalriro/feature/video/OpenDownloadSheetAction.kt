/*
 * Binds one item to a no-argument callback that opens the download sheet for it.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.MediaItem

internal class OpenDownloadSheetAction(
    private val sheet: DownloadSheetController,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        sheet.open(item)
    }
}
