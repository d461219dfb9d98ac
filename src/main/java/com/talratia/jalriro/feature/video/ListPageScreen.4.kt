/*
 * Lays out a list page as a column of two sliding bars and offers two play-all helpers, both of
 * which start playback through playFrom at index 0. The bars show or hide as the batch, loading
 * and selection state changes. The two helpers differ only in the order of the list.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The State holders are passed through unchanged. selecting goes to the upper bar's content, while
 * selected and asking go to the lower bar's content.
 */
@Composable
private fun ListPageColumnContent(
    batchState: State<BatchDownloader.State>,
    ui: State<ListPageUi>,
    selecting: MutableState<Boolean>,
    videos: List<MediaItem>,
    selected: MutableState<Set<MediaItem>>,
    asking: MutableState<Boolean>
) {
    Column {
        // 一括ダウンロード中または全件読み込み中に表示
        AnimatedVisibility(
            visible = batchStateValue(batchState).running || uiValue(ui).loadingAll,
            enter = slideInVertically(initialOffsetY = { enterVideosOffset(it) }),
            exit = slideOutVertically(targetOffsetY = { exitVideosOffset(it) }),
            content = { selectionBarContent(this, batchState, ui, selecting) },
        )
        // 選択モード中に表示
        AnimatedVisibility(
            visible = selectingValue(selecting),
            enter = slideInVertically(initialOffsetY = { enterSelectOffset(it) }),
            exit = slideOutVertically(targetOffsetY = { exitSelectOffset(it) }),
            content = { videoListContent(this, videos, selected, asking) },
        )
    }
}

private fun playAll(onOpen: (MediaItem) -> Unit, ui: State<ListPageUi>, videos: List<MediaItem>) {
    playFrom(onOpen, ui, videos, 0)
}

private fun playAllShuffled(onOpen: (MediaItem) -> Unit, ui: State<ListPageUi>, videos: List<MediaItem>) {
    // shuffled returns a new list in random order, so videos keeps its own order.
    playFrom(onOpen, ui, videos.shuffled(), 0)
}
