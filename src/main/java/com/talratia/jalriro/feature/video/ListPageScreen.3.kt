/*
 * Composables for the list page, all reading and writing the same caller-owned state holders:
 * whether selection mode is on, the set of selected video URLs, and the pending batch request in
 * asking. Leaving selection mode through the back arrow turns it off and empties the selected set.
 * Pressing the download button turns the selected URLs back into MediaItems and stores them in
 * asking as BatchScope.Selected.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.downloadsheet.BatchDownloader
import com.talratia.jalriro.core.model.MediaItem

// Builds the list page's top bar, which switches between selection and title modes,
// the batch progress row, and the download bar with its button.

@Composable
private fun ListPageTopBar(
    selecting: MutableState<Boolean>,
    isChannel: Boolean,
    onBack: () -> Unit,
    selected: MutableState<Set<String>>,
    videos: List<MediaItem>,
    ui: State<ListPageUi>,
) {
    if (selecting.value) {
        QtTopBar(
            title = "${selected.value.size} selected",
            onBack = remember(selecting) {
                {
                    selecting.value = false
                    // Clearing the set means the next selection starts at "0 selected" instead of
                    // showing old picks.
                    selected.value = emptySet()
                }
            },
            actions = { ListPageSelectedActions(videos, selected, this) },
        )
    } else {
        // The header can be null, so the title falls back to "Channel" or "Playlist" depending on
        // isChannel.
        val header = ui.value.header
        val title = header?.title
            ?: if (isChannel) {
                "Channel"
            } else {
                "Playlist"
            }
        QtTopBar(
            title = title,
            onBack = onBack,
            actions = { ListPageSelectingActions(videos, selecting, this) },
        )
    }
}

@Composable
private fun BatchProgressForVisibility(
    ui: State<ListPageUi>,
    batchState: State<BatchDownloader.State>,
    selecting: MutableState<Boolean>,
    scope: AnimatedVisibilityScope,
) {
    BatchProgress(
        state = if (ui.value.loadingAll) null else batchState.value,
        loaded = ui.value.items.size,
        aboveNavBar = !selecting.value,
    )
}

private fun askForSelectedVideos(
    videos: List<MediaItem>,
    selected: MutableState<Set<String>>,
    asking: MutableState<BatchScope?>,
) {
    // Selection is keyed by url, so the result keeps the order of videos and drops any selected
    // url not among them; for selected {a, c} and videos [a, b], the result is [a].
    val items = videos.filter { it.url in selected.value }
    asking.value = BatchScope.Selected(items)
}

@Composable
private fun DownloadSelectedButton(
    videos: List<MediaItem>,
    selected: MutableState<Set<String>>,
    asking: MutableState<BatchScope?>,
) {
    PillButton(
        text = if (selected.value.isEmpty()) {
            "Select videos to download"
        } else {
            "Download (${selected.value.size})"
        },
        onClick = remember(videos) {
            { askForSelectedVideos(videos, selected, asking) }
        },
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(16.dp),
        icon = QtIcons.download,
        enabled = selected.value.isNotEmpty(),
    )
}

@Composable
private fun DownloadBar(
    videos: List<MediaItem>,
    selected: MutableState<Set<String>>,
    asking: MutableState<BatchScope?>,
    scope: AnimatedVisibilityScope,
) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 3.dp,
    ) {
        DownloadSelectedButton(videos, selected, asking)
    }
}
