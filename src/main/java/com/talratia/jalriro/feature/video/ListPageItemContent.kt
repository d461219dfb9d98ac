/*
 * Renders one row of a lazy media list as a callable object. invoke looks the item up by index,
 * works out whether it can be ticked and whether its URL is in the shared selection, and passes
 * click handlers to MediaRow. The selection state lives in holders passed in by the caller, so
 * every row reads the same selecting flag and URL set.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.ui.MediaRow

class ListPageItemContent(
    private val items: List<MediaItem>,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val videos: List<MediaItem>,
    private val isChannel: Boolean,
    private val ui: State<ListPageUi>,
    private val onOpen: (MediaItem) -> Unit,
    private val sheet: DownloadSheetController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val item = items[index]
        // Only video rows can be selected. While selecting, the per-row download action is hidden.
        val selectable = selecting.value && item.kind == ItemKind.VIDEO
        // Membership is checked by URL, so items that share a URL show the same checked state.
        val checked = item.url in selected.value
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the row content whatever width the checkbox leaves.
            Box(Modifier.weight(1f)) {
                // selectable and checked are keys, so toggling a row rebuilds its click action
                // with fresh values instead of keeping a stale one.
                val onItemClick = remember(selectable, checked, item, selecting, videos, isChannel, ui, onOpen) {
                    ItemClickAction(selectable, checked, item, videos, isChannel, onOpen, selected, selecting, ui)
                }
                // While selecting, null is passed, so MediaRow gets no download handler.
                val onDownloadClick = if (selecting.value) null else remember(sheet, item) {
                    OpenDownloadSheetAction(sheet, item)
                }
                MediaRow(
                    item = item,
                    onClick = onItemClick,
                    onDownload = onDownloadClick,
                )
            }
            // Padding of 16dp plus a size of 26dp reserve 42dp at the row's end, only for
            // selectable rows.
            if (selectable) {
                Icon(
                    imageVector = if (checked) QtIcons.checkBox else QtIcons.checkBoxBlank,
                    contentDescription = if (checked) "Selected" else "Not selected",
                    tint = if (checked) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .padding(end = 16.dp)
                        .size(26.dp),
                )
            }
        }
    }
}
