/*
 * Renders a channel or playlist page and drives batch downloads from it. Content loads through a
 * view model keyed by the page URL, and the loaded items are filtered down to videos. The user can
 * download all of them or a hand-picked subset. Every batch request passes through the quality
 * sheet and then a storage-permission check. Without access, the choice waits in pendingQuality
 * until the system prompt answers. Progress and the final summary toast come from the shared
 * BatchDownloader state, while selection and the open sheet are local Compose state that each
 * completed action resets.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

import com.talratia.jalriro.core.data.LocalPlaylistRepository
import com.talratia.jalriro.core.data.SubscriptionRepository
import com.talratia.jalriro.core.downloadsheet.BatchDownloader
import com.talratia.jalriro.core.downloadsheet.BatchQuality
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.ui.rememberStorageAccess
import com.talratia.jalriro.core.ui.rememberToaster

/**
 * A list page: a channel or playlist. It reuses the channel section plumbing
 * (load / sections) through [ListPageViewModel], keyed on [url].
 *
 * [onOpen] is called with a tapped item.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListPageScreen(
    url: String,
    isChannel: Boolean,
    onBack: () -> Unit,
    onOpen: (MediaItem) -> Unit,
) {
    // Passing url as the key gives each distinct page its own view model instance, so opening a
    // second list does not reuse the first one's loaded state.
    val vm: ListPageViewModel = koinViewModel(key = url)
    // Reruns only when url changes, so recomposition alone never reloads; pull-to-refresh calls
    // the same load directly.
    LaunchedEffect(url) { vm.load(url, isChannel) }
    val uiState by vm.ui.collectAsStateWithLifecycle()
    val sheet: DownloadSheetController = koinInject()
    // Process-wide batch queue, owned by the Koin graph rather than this screen.
    val batch: BatchDownloader = koinInject()
    // Lifecycle-aware collection means a batch that finishes while the screen is stopped is still
    // noticed on return, because the running flag then differs from the value last seen.
    val batchState by batch.state.collectAsStateWithLifecycle()
    val toast = rememberToaster()
    val storage = rememberStorageAccess()

    // Multi-select mode for the loaded video grid.
    var selecting by rememberSaveable { mutableStateOf(false) }
    // A set, so toggling the same item twice removes it and duplicates cannot build up; every
    // action that consumes the selection empties it and leaves select mode together.
    var selected by remember { mutableStateOf<Set<MediaItem>>(emptySet()) }
    // Non-null while the "what quality?" sheet is open, and which scope it applies to —
    // a null [BatchScope] here means "not asking".
    var asking by remember { mutableStateOf<BatchScope?>(null) }

    // The downloadable grid is the loaded video items; a section other than a tab shows none.
    val videos = if (uiState.section == null || uiState.section is ChannelSection.Tab) {
        // Example: a tab holding three videos and two other entries yields a videos list of three,
        // which drives the Select button, the counts and the fallback batch size.
        uiState.items.filter { it.kind == ItemKind.VIDEO }
    } else {
        emptyList()
    }

    val localPlaylists: LocalPlaylistRepository = koinInject()
    val subs: SubscriptionRepository = koinInject()
    val scopeSave = rememberCoroutineScope()

    // The scope and quality picked before the storage prompt: held while the prompt runs,
    // then started once access is granted.
    var pendingQuality by remember { mutableStateOf<Pair<BatchScope, BatchQuality>?>(null) }

    // When a batch drains, say so in one toast: "N added to downloads · M unavailable".
    //
    // Keyed on the running flag alone, not the whole state, so progress updates don't
    // relaunch the effect.
    val batchRunning = batchState.running
    // A plain holder read and written only inside the effect, so updating it never triggers
    // recomposition.
    val wasRunning = remember { mutableStateOf(false) }
    LaunchedEffect(batchRunning) {
        // Only a true-to-false transition is reported. On the first launch wasRunning is false, so
        // a downloader already idle on entry shows nothing. Example: added 5 and failed 2 shows "5
        // added to downloads · 2 unavailable"; with failed 0 the second half is dropped.
        if (wasRunning.value && !batchState.running) {
            val msg = buildString {
                append("${batchState.added} added to downloads")
                if (batchState.failed > 0) append(" · ${batchState.failed} unavailable")
            }
            toast.show(msg, long = true)
        }
        // Recorded after the check, so the next launch compares against this launch's value.
        wasRunning.value = batchState.running
    }

    // Asks for storage access, then starts the pending batch once it is granted.
    val askStorage = {
        storage.request { granted ->
            val pending = pendingQuality
            // Cleared before acting, so a later answer to another prompt cannot replay the same
            // batch.
            pendingQuality = null
            // A grant with nothing pending does nothing, while a denial shows the toast whether or
            // not a batch was waiting.
            if (granted && pending != null) {
                val (pendingScope, quality) = pending
                when (pendingScope) {
                    // All is handed to the view model, which knows the whole collection; Selected
                    // goes straight to the shared queue with the items captured when the sheet
                    // opened.
                    BatchScope.All -> vm.downloadAll(quality)
                    is BatchScope.Selected -> {
                        batch.enqueue(pendingScope.items, quality)
                        selected = emptySet()
                        selecting = false
                    }
                }
            } else if (!granted) {
                toast.show("Storage permission is needed to save downloads", long = true)
            }
        }
        Unit
    }

    Scaffold(
        topBar = {
            if (selecting) {
                // While selecting, this bar replaces the title bar; toggle-all clears the
                // selection once it covers every loaded video and otherwise selects them all.
                SelectionTopBar(
                    selectedCount = selected.size,
                    totalCount = videos.size,
                    onToggleAll = {
                        selected = if (selected.size >= videos.size) emptySet() else videos.toSet()
                    },
                    onCancel = { selecting = false; selected = emptySet() },
                )
            } else {
                // Until the header loads, the title falls back to a label chosen by isChannel.
                Screen(
                    title = uiState.header?.name ?: if (isChannel) "Channel" else "Playlist",
                    onBack = onBack,
                    actions = {
                        if (videos.isNotEmpty()) {
                            // Select appears only when there is at least one video to pick.
                            TextButton(onClick = { selecting = true }) { Text("Select") }
                        }
                    },
                )
            }
        },
        bottomBar = {
            // The download-all bar stands down in selection mode unless a batch is running;
            // the selection bar takes its place.
            Column {
                AnimatedVisibility(
                    visible = batchState.running || !selecting,
                    enter = slideInVertically { it },
                    exit = slideOutVertically { it },
                ) {
                    // streamCount is null until the header arrives, so the bar also gets the
                    // loaded count; the whole batch state is passed as progress.
                    QtDownloadAllBar(
                        streamCount = uiState.header?.streamCount,
                        loadedVideoCount = videos.size,
                        // A fresh ask before the last drain is reported would swallow its toast.
                        enabled = !batchState.running,
                        onClick = { asking = BatchScope.All },
                        progress = batchState,
                    )
                }
                if (selecting) {
                    // Download with an empty selection is ignored, so the quality sheet never
                    // opens for zero items.
                    SelectionBottomBar(
                        selectedCount = selected.size,
                        onDownload = {
                            if (selected.isNotEmpty()) asking = BatchScope.Selected(selected.toList())
                        },
                    )
                }
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = uiState.isLoading,
            onRefresh = { vm.load(url, isChannel) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // Reuse the channel page's sections and grid.
            StubChannelScreen(
                videos = videos,
                contentPadding = PaddingValues(),
                sections = uiState.sections,
                selectedSection = uiState.section,
                onSelectSection = vm::selectSection,
                selectMode = selecting,
                selected = selected,
                onToggleSelect = { item ->
                    selected = if (item in selected) selected - item else selected + item
                },
                onOpen = onOpen,
                onDownload = { item -> sheet.open(item) },
                // A single episode goes through the same quality question as download-all.
                onEpisodeDownload = { item -> asking = BatchScope.Selected(listOf(item)) },
                onSubscribe = if (isChannel) {
                    { scopeSave.launch { subs.subscribe(url, uiState.header?.name ?: url) } }
                } else {
                    // A null handler means playlists get no subscribe action.
                    null
                },
                // Saving adds the whole selection and clears it.
                playlists = localPlaylists.playlists.collectAsState(initial = emptyList()).value,
                onSaveToPlaylist = { local ->
                    if (selected.isNotEmpty()) {
                        // The set is copied to a list before launching, so the coroutine works on
                        // the items picked now even though selected is cleared just below.
                        val items = selected.toList()
                        scopeSave.launch {
                            localPlaylists.addItems(local.playlist.id, items)
                        }
                        // The toast and the reset happen at once, without waiting for the insert
                        // to finish.
                        toast.show("Saved to playlist", long = false)
                        selected = emptySet()
                        selecting = false
                    }
                },
                onCreatePlaylist = { name ->
                    if (selected.isNotEmpty()) {
                        val items = selected.toList()
                        // Creating the playlist and filling it with the selection is a single
                        // repository call.
                        scopeSave.launch { localPlaylists.create(name, items) }
                        toast.show("Saved to playlist", long = false)
                        selected = emptySet()
                        selecting = false
                    }
                },
            )
        }
    }

    // "What quality?" — asked before any batch starts. Picking without storage access
    // holds the choice and asks for it first.
    asking?.let { batchScope ->
        val count = when (batchScope) {
            // The full collection size when the header knows it, else the loaded videos.
            BatchScope.All -> uiState.header?.streamCount?.takeIf { it > 0 }?.toInt() ?: videos.size
            is BatchScope.Selected -> batchScope.items.size
        }
        // Example count: a header streamCount of 120 shows 120, while a streamCount of 0 or null
        // falls back to videos.size, such as 40. Selected always shows its own list size.
        QualitySheet(
            count = count,
            onDismiss = { asking = null },
            onPick = { quality ->
                val current = batchScope
                // Dismiss first; the storage prompt is its own screen.
                asking = null
                if (storage.hasPermission) {
                    // With access already held, the batch starts immediately, using the same
                    // branching as the grant callback in askStorage.
                    when (current) {
                        BatchScope.All -> vm.downloadAll(quality)
                        is BatchScope.Selected -> {
                            batch.enqueue(current.items, quality)
                            selected = emptySet()
                            selecting = false
                        }
                    }
                } else {
                    // The pair is stored before the prompt opens, so askStorage's callback finds
                    // it when the answer arrives.
                    pendingQuality = current to quality
                    toast.show("Allow storage access to save downloads", long = false)
                    // The sheet is already closed here, so the user sees only the system prompt;
                    // the pending pair is consumed or discarded by the callback either way.
                    askStorage()
                }
            },
        )
    }
}
