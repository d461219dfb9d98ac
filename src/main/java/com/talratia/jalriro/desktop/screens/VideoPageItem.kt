/*
 * Renders one row of a lazy media list: the item-content lambda calls invoke with the list scope
 * and the row index.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.ui.MediaRow

class VideoPageItem(
    private val items: List<MediaItem>,
    private val onOpen: (MediaItem) -> Unit,
    private val sheet: DownloadSheetController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Both callbacks are remembered per item, so recomposing the row reuses the same lambdas
        // until the item or handler changes.
        MediaRow(item, remember(onOpen, item) { { onOpen(item) } }, remember(sheet, item) { { sheet.open(item) } })
    }
}
