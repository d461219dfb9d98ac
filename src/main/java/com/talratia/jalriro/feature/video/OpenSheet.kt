/*
 * Invoking it opens the download sheet for the bound item, so it fits any no-argument click
 * handler.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.MediaItem

internal class OpenSheet(
    private val sheet: DownloadSheetController,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() = sheet.open(item)
}
