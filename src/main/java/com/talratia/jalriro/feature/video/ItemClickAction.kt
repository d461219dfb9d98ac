/*
 * Handles a tap on one list row; the flags and item are fixed when built, while the selected URLs
 * and selection mode are read live from shared state.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.talratia.jalriro.core.model.MediaItem

/**
 * Row tap: a selectable row toggles its selection; otherwise, outside selection mode, a channel row
 * (or one not found in [videos]) is opened and any other row starts playback from its position in [videos].
 */
internal class ItemClickAction(
    private val selectable: Boolean,
    private val isSelected: Boolean,
    private val item: MediaItem,
    private val videos: List<MediaItem>,
    private val isChannel: Boolean,
    private val onOpen: (MediaItem) -> Unit,
    private val selectedState: MutableState<Set<String>>,
    private val selectingState: MutableState<Boolean>,
    private val uiState: State<ListPageUi>
) : () -> Unit {
    override fun invoke() {
        if (selectable) {
            // Selection is keyed by URL, and the add-or-remove choice follows isSelected as
            // captured at construction.
            selectedState.value =
                if (isSelected) selectedState.value - item.url
                else selectedState.value + item.url
        } else if (!selectingState.value) {
            // indexOf returns the first equal item or -1; an item equal to entries at positions 2
            // and 5 plays from 2.
            val i = videos.indexOf(item)
            if (isChannel || i < 0) onOpen(item) else playFrom(onOpen, uiState, videos, i)
        }
    }
}
