/*
 * Renders one results-grid cell as reusable item content. It looks up the item at the given index,
 * picks a video card or a plain row by the item's kind, and wraps the cell in an animated box.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.ui.MediaRow
import com.talratia.jalriro.core.ui.VideoFeedCard

internal class ResultsItemContent(
    private val items: List<MediaItem>,
    private val actions: HomeActions,
    private val onDownload: (MediaItem) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, idx: Int) = with(scope) {
        // The index comes from the grid and must lie within items, or the lookup throws.
        val item = items[idx]
        // Animate add / remove / reorder of grid items.
        Box(Modifier.animateItem()) {
            // Only videos get download and uploader actions. With no uploader URL, onUploader is
            // passed as null.
            if (item.kind == ItemKind.VIDEO) {
                // Callbacks are remembered per input pair, so recompositions reuse the same
                // objects until actions, item or onDownload change.
                VideoFeedCard(
                    item = item,
                    onClick = remember(actions, item) { TrendingOpenAction(actions.openItem, item) },
                    onDownload = remember(onDownload, item) { DownloadClickAction(onDownload, item) },
                    onChannel = item.uploaderUrl?.let { u ->
                        remember(actions, u) { { actions.openChannel(u) } }
                    },
                )
            } else {
                MediaRow(
                    item = item,
                    onClick = remember(actions, item) { TrendingOpenAction(actions.openItem, item) },
                )
            }
        }
    }
}
