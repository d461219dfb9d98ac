/*
 * The feed card and the compact row for screens that hand over the download sheet itself: the
 * item opens through the screen's callback and its download action opens the sheet on that item.
 * Both draw with VideoFeedCard and MediaRow.
 */
package com.talratia.jalriro.core.ui

import androidx.compose.runtime.Composable
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.MediaItem

/** [VideoFeedCard] of [item]; tapping opens it, its download button opens [downloadController]. */
@Composable
fun VideoCard(item: MediaItem, onOpen: (MediaItem) -> Unit, downloadController: DownloadSheetController) {
    VideoFeedCard(item, onClick = { onOpen(item) }, onDownload = { downloadController.open(item) })
}

/** [MediaRow] of [item]; tapping opens it, its download button opens [downloadController]. */
@Composable
fun MediaItemRow(item: MediaItem, onClick: (MediaItem) -> Unit, downloadController: DownloadSheetController) {
    MediaRow(item, onClick = { onClick(item) }, onDownload = { downloadController.open(item) })
}
