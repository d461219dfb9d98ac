/*
 * Renders one entry of the home screen's lazy list by taking the shelf at the given index and
 * drawing its header plus a body chosen by its style. The class holds the shared item list, the
 * home actions and a download callback, and the list calls invoke once per index. Click handlers
 * and row content come from helpers such as headerClick and songsContent, each wrapped in remember
 * so the same instance survives recomposition until its keys change.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lazy list item for one home shelf: its header followed by the row matching the shelf style. */
class ShelfItemContent(
    private val items: kotlin.collections.List<Any?>,
    private val actions: HomeActions,
    private val onDownload: (Any?) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The entry at index must be a MusicShelf; any other value, including null, makes this
        // cast throw.
        val shelf = items[index] as MusicShelf
        Column(modifier = Modifier.padding(top = 18.dp)) {
            ShelfHeader(shelf, remember(shelf, actions) { headerClick(shelf, actions) })
            when (shelf.style) {
                ShelfStyle.SPEED_DIAL -> SpeedDial(
                    shelf.items,
                    remember(shelf, actions) { speedDialClick(actions, shelf) },
                    remember(shelf, actions) { speedDialMore(actions, shelf) },
                )

                ShelfStyle.SONGS -> LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    content = remember(shelf, actions, onDownload) {
                        songsContent(shelf, actions, onDownload)
                    },
                )

                ShelfStyle.ARTISTS -> LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    content = remember(shelf, actions) { artistsContent(shelf, actions) },
                )

                ShelfStyle.PLAYLISTS -> LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    content = remember(shelf, actions) { playlistsContent(shelf, actions) },
                )

                // onDownload is handed over directly rather than wrapped, while the click handler
                // is remembered per shelf and actions.
                ShelfStyle.QUICK_PICKS -> QuickPicks(
                    shelf.items,
                    remember(shelf, actions) { quickPicksClick(actions, shelf) },
                    onDownload,
                )
            }
        }
    }
}
