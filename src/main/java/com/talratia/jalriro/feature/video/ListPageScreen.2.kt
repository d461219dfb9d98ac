/*
 * Shows a channel or playlist page from the view model's ui state, where the user can play from
 * any video or select videos for a batch download. A download request passes through a chain of
 * state. An action sets `asking`, which opens the quality sheet. The sheet stores `pendingQuality`
 * and asks for storage permission, and the permission callback calls `start`, which enqueues on
 * the BatchDownloader. Selection is local state keyed by video url. The downloader's state flow
 * drives a bottom progress bar and a completion toast.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.downloadsheet.BatchDownloader
import com.talratia.jalriro.core.downloadsheet.BatchQuality
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.navigation.VideoQueue
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.show

/**
 * List page for a channel or a playlist: a header, then its videos, with batch downloads of
 * a selection or of the whole list.
 */

@Composable
fun ListPageScreen(
    onOpen: (MediaItem) -> Unit,
    vm: ListPageViewModel,
    batch: BatchDownloader,
) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val batchState by batch.state.collectAsStateWithLifecycle()
    var selecting by remember { mutableStateOf(false) }
    // Holds urls, not items, so selection checks and select-all compare by url and survive the
    // list being rebuilt with equal urls.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // While non-null, the quality sheet is shown for this scope. It is cleared on dismiss or on
    // pick.
    var asking by remember { mutableStateOf<BatchScope?>(null) }
    // Carries the scope and quality from the sheet to the permission callback, which runs later
    // and reads it there.
    var pendingQuality by remember {
        mutableStateOf<Pair<BatchScope, BatchQuality>?>(null)
    }
    val toast: Toaster = LocalToasterHost.current
    // Keeps the previous `running` value so the toast fires only on a true-to-false change, not
    // when the page opens onto a batch that has already finished.
    var wasRunning by remember { mutableStateOf(false) }
    // Runs again whenever `running` changes. For example, true sets `wasRunning`; a later false
    // with `isFinished` shows the toast, then `wasRunning` becomes false.
    LaunchedEffect(batchState.running) {
        if (wasRunning && !batchState.running && batchState.isFinished) {
            toast.show("Downloads complete")
        }
        wasRunning = batchState.running
    }

    // Starts a batch over the chosen scope: the selected items, or the whole list
    // (fetched first). Then exits selection and confirms.
    fun start(scope: BatchScope, quality: BatchQuality) {
        when (scope) {
            // The whole list is loaded first, and the enqueue happens in the callback. The
            // selection reset and the toast below run at once, before that loading finishes.
            BatchScope.All -> vm.loadAll { all -> batch.enqueue(all, quality) }
            is BatchScope.Selected -> batch.enqueue(scope.items, quality)
        }
        selecting = false
        selected = emptySet()
        toast.show("Adding to downloads…")
    }

    // Queues the list under the page title, then opens the chosen video.
    fun playFrom(list: List<MediaItem>, index: Int) {
        // Falls back to "Playlist" when the header has not loaded yet.
        val title = ui.header?.title ?: "Playlist"
        VideoQueue.start(title, list)
        // `index` must point into the same list that was just queued. Both callers pass `videos`,
        // so the opened item matches its queue position.
        onOpen(list[index])
    }

    fun toggle(video: MediaItem) {
        // Example: with {a}, toggling a gives {} and toggling b gives {a, b}.
        selected = if (video.url in selected) selected - video.url else selected + video.url
    }

    // Runs the pending batch once storage permission is granted.
    val storagePermission = rememberStoragePermissionLauncher { granted ->
        val p = pendingQuality
        // Cleared before branching so a repeated result cannot start the same batch twice. A null
        // `p` means nothing was pending, and nothing runs.
        pendingQuality = null
        if (!granted) toast.show("Storage permission is needed to save downloads", true)
        else if (p != null) start(p.first, p.second)
    }

    val header = ui.header
    // Only MediaItem entries are listed and selectable. The header count and the whole-list count
    // use `ui.items.size`, which can be larger.
    val videos = ui.items.filterIsInstance<MediaItem>()
    val aboveNavBar = rememberAboveNavOffset()
    Column(Modifier.fillMaxSize()) {
        // In selection mode the title shows the count, e.g. "3 selected", and the navigation icon
        // cancels the selection.
        QtTopBar(
            title = if (selecting) "${selected.size} selected" else (header?.title ?: "Channel"),
            navigationIcon =
                if (selecting) {
                    {
                        QtIconButton(QtIcons.close, "Cancel", {
                            selecting = false
                            selected = emptySet()
                        })
                    }
                } else {
                    null
                },
            actions = {
                if (selecting) {
                    // Sizes are compared, so 5 of 5 videos counts as all selected. The non-empty
                    // check keeps an empty list from reading as all selected.
                    val allSelected = videos.isNotEmpty() && selected.size == videos.size
                    QtIconButton(if (allSelected) QtIcons.checkBox else QtIcons.selectAll,
                        if (allSelected) "Clear selection" else "Select all",
                        remember(allSelected, videos) {
                            {
                                // Remembered on `allSelected` and `videos`, so the handler is
                                // rebuilt when either changes and never acts on a stale list.
                                selected = if (allSelected) emptySet() else videos.map { it.url }.toSet()
                            }
                        })
                } else if (videos.isNotEmpty()) {
                    QtIconButton(QtIcons.checklist, "Select videos", { selecting = true })
                }
            },
        )

        when {
            // The full-screen spinner and error states apply only before a header exists. After
            // that, reloads and errors go through the list.
            ui.loading && header == null ->
                Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                    LoadingIndicator()
                }
            ui.error != null && header == null ->
                Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                    QtErrorState(
                        message = ui.error ?: "Failed to load",
                        onRetry = vm::refresh,
                    )
                }
            else -> {
                // The pull-to-refresh indicator shows only once a header exists, because the first
                // load uses the centered spinner.
                QtRefreshableList(
                    refreshing = ui.refreshing && header != null,
                    onRefresh = vm::refresh,
                    isEmpty = videos.isEmpty() && header != null,
                    emptyText = "No videos",
                    state = rememberQtPagedState(onLoadMore = vm::loadMore),
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (header != null) {
                        item {
                            // Starts as false until the subscription flow emits.
                            val subscribed by vm.subscribed.collectAsStateWithLifecycle(initialValue = false)
                            ListPageHeader(
                                page = header,
                                subscribed = subscribed,
                                count = ui.items.size,
                                totalCount = ui.totalCount,
                                onToggleSubscribe = vm::toggleSubscription,
                                onPlayAll = { playFrom(videos, 0) },
                            )
                        }
                    }
                    // Keys must be unique, so the position is joined to the url to keep a list
                    // that holds the same url twice from failing.
                    itemsIndexed(videos, key = { i, v -> "$i:${v.url}" }) { index, video ->
                        VideoRow(
                            video = video,
                            onClick = { if (selecting) toggle(video) else playFrom(videos, index) },
                            leading = if (selecting) ({
                                Checkbox(checked = video.url in selected, onCheckedChange = { toggle(video) })
                            }) else null,
                        )
                    }
                }
            }
        }

        // While selecting, the download bar takes the place of the batch progress bar.
        if (selecting) {
            Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh, shadowElevation = 2.dp) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Enabled only with a non-empty selection and no batch running. The captured
                    // items are the selected ones in list order.
                    QtButton(
                        text = "Download ${selected.size} selected",
                        onClick = {
                            asking = BatchScope.Selected(videos.filter { it.url in selected })
                        },
                        enabled = selected.isNotEmpty() && !batchState.running,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        } else if (batchState.visible) {
            // Progress of the current batch.
            BatchProgress(batchState, videos.size, aboveNavBar)
        }
    }

    // The sheet's count is the whole list size for All, or the number of captured items for a
    // selection.
    asking?.let { scope ->
        val count = when (scope) {
            BatchScope.All -> ui.items.size
            is BatchScope.Selected -> scope.items.size
        }
        // `pendingQuality` is stored before the permission request because the callback reads it.
        // The sheet then closes at once.
        QualitySheet(count = count,
            onDismiss = { asking = null },
            onPick = { quality ->
                pendingQuality = scope to quality
                storagePermission(quality)
                asking = null
            })
    }
}

/**
 * Fills the bottom area with the batch status. `loaded` is the number of videos on the page, not
 * the batch size. Navigation bar padding is added only when the bar does not already sit above the
 * navigation bar. The progress line appears only while the batch is running.
 */
@Composable
private fun BatchProgress(
    state: BatchDownloader.State,
    loaded: Int,
    aboveNavBar: Boolean,
) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Column(
            Modifier
                .fillMaxWidth()
                .then(if (aboveNavBar) Modifier else Modifier.navigationBarsPadding())
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                if (state.running) "Downloading $loaded videos…" else "Downloads complete",
                style = MaterialTheme.typography.bodyMedium,
            )
            if (state.running) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        }
    }
}

/**
 * Opens fully expanded, with one full-width button per BatchQuality entry in declaration order,
 * labeled by the enum name. Tapping one reports that quality, and the caller decides whether to
 * close the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QualitySheet(
    count: Int,
    onDismiss: () -> Unit,
    onPick: (BatchQuality) -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Text(
            "Download $count videos",
            Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        BatchQuality.entries.forEach { quality ->
            TextButton(onClick = { onPick(quality) }, modifier = Modifier.fillMaxWidth()) {
                Text(quality.name)
            }
        }
    }
}
