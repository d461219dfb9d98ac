/*
 * Renders the MediaItem at index as a ShortTile wired to open and download.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talratia.jalriro.core.model.MediaItem

@Composable
internal fun LazyGridItemScope.invoke(
    index: Int,
    items: List<Any?>,
    actions: HomeActions,
    onDownload: (MediaItem) -> Unit,
) {
    // Every entry must be a MediaItem; any other value throws ClassCastException.
    val item = items[index] as MediaItem
    // Callbacks are remembered per item and handler, so recomposition reuses the same instances.
    ShortTile(
        item,
        remember(actions, item) { { actions.openItem(item) } },
        remember(onDownload, item) { { onDownload(item) } },
    )
}
