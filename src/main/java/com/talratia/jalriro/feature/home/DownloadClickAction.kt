/*
 * Binds one media item to a download callback, so each invocation passes that same item.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.MediaItem

internal class DownloadClickAction(
    private val onDownload: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() = onDownload(item)
}
