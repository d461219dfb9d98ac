/*
 * No-argument action that opens the download sheet controller for one captured media item when
 * invoked.
 */
package com.talratia.jalriro.feature.search

import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.MediaItem

internal class SearchOpenSheetAction(
    private val sheet: DownloadSheetController,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        sheet.open(item)
    }
}
