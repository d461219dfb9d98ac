/*
 * Draws one channel list entry chosen by index: on the shorts tab, a 132 dp wide short card with
 * open and download actions; on any other tab, a wide card with only an open action. The class is
 * itself the lazy item lambda.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.MediaItem

class ChannelHomeItem(
    private val items: List<MediaItem>,
    private val tab: ChannelTab,
    private val onOpen: (MediaItem) -> Unit,
    private val onDownload: (MediaItem) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this lookup throws.
        val item = items[index]
        if (tab == ChannelTab.SHORTS) {
            val modifier = Modifier.width(132.dp)
            // Keyed on both the callback and the item, so each action object survives
            // recomposition and is rebuilt only when either one changes.
            val open = remember(onOpen, item) { ChannelHomeShortOpenAction(onOpen, item) }
            val download = remember(onDownload, item) { ChannelHomeShortDownloadAction(onDownload, item) }
            ShortCard(
                item, modifier, open,
                download,
            )
        } else {
            val open = remember(onOpen, item) { ChannelHomeWideOpenAction(onOpen, item) }
            WideCard(item, open)
        }
    }
}
