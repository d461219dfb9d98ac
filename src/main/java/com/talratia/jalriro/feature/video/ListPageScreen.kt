/*
 * Renders a channel or playlist page and drives batch downloads from it. Content loads through a
 * view model keyed by the page URL, and the loaded items are filtered down to videos. The user can
 * download all of them or a hand-picked subset. Every batch request passes through the quality
 * sheet and then a storage-permission check. Without access, the choice waits in pendingQuality
 * until the system prompt answers. Progress and the final summary toast come from the shared
 * BatchDownloader state, while selection (a set of video URLs) and the open sheet are local
 * Compose state that each completed action resets.
 *
 * The page itself is a lazy column: the hero header, the sticky channel tabs, the body of the
 * chosen section, the plain media list and a trailing loading row. The top bar switches between
 * title and selection modes, and the bottom holds the batch progress row and the download bar.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

import com.talratia.jalriro.core.data.LocalPlaylistRepository
import com.talratia.jalriro.core.data.SubscriptionRepository
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.downloadsheet.BatchDownloader
import com.talratia.jalriro.core.downloadsheet.BatchQuality
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.navigation.VideoQueue
import com.talratia.jalriro.core.ui.Avatar
import com.talratia.jalriro.core.ui.EmptyBox
import com.talratia.jalriro.core.ui.ErrorBox
import com.talratia.jalriro.core.ui.LoadingBox
import com.talratia.jalriro.core.ui.LoadingMoreIndicator
import com.talratia.jalriro.core.ui.OnNearEnd
import com.talratia.jalriro.core.ui.StorageAccess
import com.talratia.jalriro.core.ui.Thumbnail
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.readableWidth
import com.talratia.jalriro.core.ui.rememberStorageAccess
import com.talratia.jalriro.core.ui.rememberToaster
import com.talratia.jalriro.core.ui.show
import com.talratia.jalriro.core.ui.subtitle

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
    // Reruns only when url changes, so recomposition alone never reloads; retry calls the same
    // load directly.
    LaunchedEffect(url) { vm.load(url, isChannel) }
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val sheet: DownloadSheetController = koinInject()
    // Process-wide batch queue, owned by the Koin graph rather than this screen.
    val batch: BatchDownloader = koinInject()
    // Lifecycle-aware collection means a batch that finishes while the screen is stopped is still
    // noticed on return, because the running flag then differs from the value last seen.
    val batchState = batch.state.collectAsStateWithLifecycle()
    val toast = rememberToaster()
    val storage = rememberStorageAccess()

    // Multi-select mode for the loaded video list.
    val selecting = rememberSaveable { mutableStateOf(false) }
    // Holds urls, so toggling the same video twice removes it and duplicates cannot build up;
    // every action that consumes the selection empties it and leaves select mode together.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Non-null while the "what quality?" sheet is open, and which scope it applies to —
    // a null [BatchScope] here means "not asking".
    val asking = remember { mutableStateOf<BatchScope?>(null) }

    // The downloadable list is the loaded video items; a section other than a tab shows none.
    val videos = if (uiState.value.section == null || uiState.value.section is ChannelSection.Tab) {
        // Example: a tab holding three videos and two other entries yields a videos list of three,
        // which drives the Select button, the counts and the fallback batch size.
        uiState.value.items.filter { it.kind == ItemKind.VIDEO }
    } else {
        emptyList()
    }

    val localPlaylists: LocalPlaylistRepository = koinInject()
    val subs: SubscriptionRepository = koinInject()
    val scopeSave = rememberCoroutineScope()

    // The scope and quality picked before the storage prompt: held while the prompt runs,
    // then started once access is granted.
    val pendingQuality = remember { mutableStateOf<Pair<BatchScope, BatchQuality>?>(null) }

    // When a batch drains, say so in one toast: "N added to downloads · M unavailable".
    //
    // Keyed on the running flag alone, not the whole state, so progress updates don't
    // relaunch the effect.
    val batchRunning = batchState.value.running
    // A plain holder read and written only inside the effect, so updating it never triggers
    // recomposition.
    val wasRunning = remember { mutableStateOf(false) }
    LaunchedEffect(batchRunning) {
        // Only a true-to-false transition is reported. On the first launch wasRunning is false, so
        // a downloader already idle on entry shows nothing. Example: added 5 and failed 2 shows "5
        // added to downloads · 2 unavailable"; with failed 0 the second half is dropped.
        if (wasRunning.value && !batchState.value.running) {
            val msg = buildString {
                append("${batchState.value.added} added to downloads")
                if (batchState.value.failed > 0) append(" · ${batchState.value.failed} unavailable")
            }
            toast.show(msg, long = true)
        }
        // Recorded after the check, so the next launch compares against this launch's value.
        wasRunning.value = batchState.value.running
    }

    // Asks for storage access, then starts the pending batch once it is granted.
    val askStorage = {
        storage.request { granted ->
            val pending = pendingQuality.value
            // Cleared before acting, so a later answer to another prompt cannot replay the same
            // batch.
            pendingQuality.value = null
            // A grant with nothing pending does nothing, while a denial shows the toast whether or
            // not a batch was waiting.
            if (granted && pending != null) {
                val (pendingScope, quality) = pending
                startBatch(vm, batch, toast, selecting, selected, pendingScope, quality)
            } else if (!granted) {
                toast.show("Storage permission is needed to save downloads", long = true)
            }
        }
        Unit
    }

    Scaffold(
        topBar = { ListPageTopBar(selecting, isChannel, onBack, selected, videos, uiState) },
        bottomBar = { ListPageColumnContent(batchState, uiState, selecting, videos, selected, asking) },
    ) { padding ->
        listPageContent(
            vm, uiState, isChannel, videos, url, subs, scopeSave, selecting, onOpen,
            localPlaylists, toast, sheet, asking, selected, padding,
        )
    }

    // "What quality?" — asked before any batch starts. Picking without storage access
    // holds the choice and asks for it first.
    asking.value?.let { batchScope ->
        val count = when (batchScope) {
            // The full collection size when the header knows it, else the loaded videos.
            BatchScope.All -> uiState.value.header?.streamCount?.takeIf { it > 0 }?.toInt() ?: videos.size
            is BatchScope.Selected -> batchScope.items.size
        }
        // Example count: a header streamCount of 120 shows 120, while a streamCount of 0 or null
        // falls back to videos.size, such as 40. Selected always shows its own list size.
        QualitySheet(
            count = count,
            onDismiss = { asking.value = null },
            onPick = { quality ->
                onQualityChosen(storage, batchScope, askStorage, asking, pendingQuality, vm, batch, toast, selecting, selected, quality)
            },
        )
    }
}

/**
 * Starts a batch over the chosen scope: the selected items, or the whole list (fetched first).
 * Then exits selection and confirms.
 */
private fun startBatch(
    vm: ListPageViewModel,
    batch: BatchDownloader,
    toast: Toaster,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    scope: BatchScope,
    quality: BatchQuality,
) {
    when (scope) {
        // The whole list is loaded first, and the enqueue happens in the callback. The
        // selection reset and the toast below run at once, before that loading finishes.
        BatchScope.All -> vm.loadAll { all -> batch.enqueue(all, quality) }
        is BatchScope.Selected -> batch.enqueue(scope.items, quality)
    }
    selecting.value = false
    selected.value = emptySet()
    toast.show("Adding to downloads…")
}

/** Queues the list under the page title, then opens the chosen video. */
internal fun playFrom(onOpen: (MediaItem) -> Unit, ui: State<ListPageUi>, list: List<MediaItem>, index: Int) {
    // Falls back to "Playlist" when the header has not loaded yet.
    val title = ui.value.header?.title ?: "Playlist"
    VideoQueue.start(title, list)
    // `index` must point into the same list that was just queued, so the opened item matches its
    // queue position.
    onOpen(list[index])
}

// ── Top bar, progress row and download bar ──────────────────────────────────────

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

/** Select-all / clear toggle shown while selecting. */
@Composable
private fun ListPageSelectedActions(videos: List<MediaItem>, selected: MutableState<Set<String>>, scope: RowScope) {
    // Sizes are compared, so 5 of 5 videos counts as all selected. The non-empty check keeps an
    // empty list from reading as all selected.
    val allSelected = videos.isNotEmpty() && selected.value.size == videos.size
    QtIconButton(if (allSelected) QtIcons.checkBox else QtIcons.selectAll,
        if (allSelected) "Clear selection" else "Select all",
        remember(allSelected, videos) {
            {
                // Remembered on `allSelected` and `videos`, so the handler is rebuilt when either
                // changes and never acts on a stale list.
                selected.value = if (allSelected) emptySet() else videos.map { it.url }.toSet()
            }
        })
}

/** The "Select videos" action, offered only when there is at least one video to pick. */
@Composable
private fun ListPageSelectingActions(videos: List<MediaItem>, selecting: MutableState<Boolean>, scope: RowScope) {
    if (videos.isNotEmpty()) {
        QtIconButton(QtIcons.checklist, "Select videos", { selecting.value = true })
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
    selected: MutableState<Set<String>>,
    asking: MutableState<BatchScope?>
) {
    Column {
        // Shown while a batch download runs or the full list is being gathered.
        AnimatedVisibility(
            visible = batchState.value.running || ui.value.loadingAll,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
            content = { BatchProgressForVisibility(ui, batchState, selecting, this) },
        )
        // Shown in selection mode.
        AnimatedVisibility(
            visible = selecting.value,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
            content = { DownloadBar(videos, selected, asking, this) },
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

/**
 * Fills the bottom area with the batch status. `loaded` is the number of videos on the page, not
 * the batch size; a null state means the full list is still being gathered.
 */
@Composable
private fun BatchProgress(
    state: BatchDownloader.State?,
    loaded: Int,
    aboveNavBar: Boolean,
) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        batchProgressContent(aboveNavBar, state, loaded)
    }
}

@Composable
private fun batchProgressContent(aboveNavBar: Boolean, state: BatchDownloader.State?, loaded: Int) {
    // Navigation-bar padding is added only when aboveNavBar is true.
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (aboveNavBar) Modifier.navigationBarsPadding() else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // A null state means the batch has not begun, so only the loaded count is shown. Otherwise
        // added 3 and failed 1 of total 10 reads "4 of 10".
        Text(
            text =
                if (state == null) "Getting the full list… $loaded videos"
                else "Adding to downloads… ${state.added + state.failed} of ${state.total}",
            style = MaterialTheme.typography.labelLarge,
        )
        // The total-not-zero check avoids dividing by zero. With the numbers above, progress is 4
        // / 10 = 0.4.
        if (state != null && state.total != 0) {
            LinearProgressIndicator(
                progress = { (state.added + state.failed).toFloat() / state.total },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        } else {
            // With no state or an empty total, the bar is indeterminate.
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
        }
    }
}

// ── Quality choice ──────────────────────────────────────────────────────────────

/**
 * Opens fully expanded with one row per BatchQuality entry. Tapping one reports that quality, and
 * the caller decides whether to close the sheet.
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
        QualitySheetContent(count, onPick)
    }
}

// Composes the contents of the batch "download as" bottom sheet: a title, a short hint and one
// pressable row per quality that hands the picked quality to onPick.
@Composable
internal fun ColumnScope.QualitySheetContent(count: Int, onPick: (BatchQuality) -> Unit)
{
	// navigationBarsPadding keeps the last row above the system navigation bar, and 12dp more
	// space follows it.
	Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp))
	{
		// Plural by count: 1 gives "Download 1 video as", 3 gives "Download 3 videos as", and 0
		// also takes "videos".
		Text(
			text = "Download $count video${if (count == 1) "" else "s"} as",
			style = MaterialTheme.typography.titleMedium,
			modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
		)
		Text(
			text = "Each video gets this quality, or the closest one it has.",
			style = MaterialTheme.typography.bodySmall,
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 8.dp),
		)
		// Rows follow the declaration order of BatchQuality, so reordering the enum reorders the
		// sheet.
		for (q in BatchQuality.entries)
		{
			// pressable comes before padding, so the padded area around the content also takes the
			// press.
			Row(
				Modifier.fillMaxWidth().pressable(pressedScale = 0.98f) { onPick(q) }.padding(horizontal = 24.dp, vertical = 14.dp),
				verticalAlignment = Alignment.CenterVertically,
			)
			{
				// AUDIO alone gets the music-note icon; every other quality shows the movie icon.
				Icon(
					if (q == BatchQuality.AUDIO) QtIcons.musicNote else QtIcons.movie,
					null,
					Modifier.size(22.dp),
					MaterialTheme.colorScheme.primary,
				)
				// weight(1f) gives the text the leftover width, pushing the download icon to the
				// row's end.
				Column(Modifier.weight(1f).padding(start = 16.dp))
				{
					Text(q.label, style = MaterialTheme.typography.titleSmall)
					Text(q.hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
				}
				Icon(QtIcons.download, null, Modifier.size(20.dp), MaterialTheme.colorScheme.onSurfaceVariant)
			}
		}
	}
}

// Starts the batch right away when storage is granted, otherwise keeps the choice and asks for storage first.
private fun onQualityChosen(
    storage: StorageAccess,
    scope: BatchScope,
    askStorage: () -> Unit,
    asking: MutableState<BatchScope?>,
    pendingQuality: MutableState<Pair<BatchScope, BatchQuality>?>,
    vm: ListPageViewModel,
    batch: BatchDownloader,
    toast: Toaster,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    quality: BatchQuality,
) {
    // The prompt state is cleared on both paths before anything else happens.
    asking.value = null
    if (!storage.granted()) {
        // Without storage access, the scope and quality are kept as a pair and startBatch is not
        // called here.
        pendingQuality.value = scope to quality
        askStorage()
    } else {
        startBatch(vm, batch, toast, selecting, selected, scope, quality)
    }
}

// ── Page body ───────────────────────────────────────────────────────────────────

// Page body: a loading box, an error box with retry, or the paged list that loads more near its end.
@Composable
private fun listPageContent(
    vm: ListPageViewModel,
    ui: State<ListPageUi>,
    isChannel: Boolean,
    videos: List<MediaItem>,
    url: String,
    subs: SubscriptionRepository,
    scopeSave: kotlinx.coroutines.CoroutineScope,
    selecting: androidx.compose.runtime.MutableState<Boolean>,
    onOpen: (MediaItem) -> Unit,
    localPlaylists: LocalPlaylistRepository,
    toast: com.talratia.jalriro.core.ui.Toaster,
    sheet: com.talratia.jalriro.core.downloadsheet.DownloadSheetController,
    asking: androidx.compose.runtime.MutableState<BatchScope?>,
    selected: androidx.compose.runtime.MutableState<Set<String>>,
    pad: PaddingValues,
) {
    // One modifier serves all three states, so the scaffold padding and the 1000.dp readable-width
    // cap apply to each of them.
    val mod = Modifier.fillMaxSize().padding(pad).readableWidth(1000.dp)
    when {
        // Loading is checked first, so it wins when loading and error are both set.
        ui.value.loading -> LoadingBox(mod)
        // The non-null assertion relies on the error check in this branch's condition.
        ui.value.error != null -> ErrorBox(ui.value.error!!, remember(vm) { RetryAction(vm) }, mod)
        else -> {
            // These are remembered only inside this branch, so the scroll position and scope start
            // fresh after the page passes through loading or error.
            val listState = rememberLazyListState()
            val cs = rememberCoroutineScope()
            listState.OnNearEnd { vm.loadMore() }
            // The BoxWithConstraints scope is the receiver, so the inner content can read the
            // available size.
            BoxWithConstraints(mod) {
                listPageBody(
                    ui, listState, vm, cs, scopeSave, isChannel, videos, url, subs,
                    localPlaylists, toast, onOpen, selecting, asking, selected, sheet,
                )
            }
        }
    }
}

/**
 * Needs the BoxWithConstraints scope so it can read maxWidth for the shorts grid.
 */
@Composable
private fun BoxWithConstraintsScope.listPageBody(
    uiState: State<ListPageUi>,
    listState: LazyListState,
    viewModel: ListPageViewModel,
    uiScope: CoroutineScope,
    scopeSave: CoroutineScope,
    isChannel: Boolean,
    videos: List<MediaItem>,
    pageUrl: String,
    subs: SubscriptionRepository,
    localPlaylists: LocalPlaylistRepository,
    toast: Toaster,
    onOpen: (MediaItem) -> Unit,
    selecting: MutableState<Boolean>,
    asking: MutableState<BatchScope?>,
    selected: MutableState<Set<String>>,
    sheet: DownloadSheetController,
) {
    // Gives one column per 180dp, kept between 2 and 6. For example, 400dp gives 2.2, so 2; 300dp
    // gives 1, raised to 2; 1200dp gives 6.6, so 6.
    val shortsColumns = (maxWidth / 180.dp).toInt().coerceIn(2, 6)
    // The content lambda is built again only when one of these keys changes; otherwise LazyColumn
    // receives the same instance.
    val content: LazyListScope.() -> Unit = remember(uiState, isChannel, videos, pageUrl, subs, scopeSave, selecting, onOpen, localPlaylists, toast, viewModel, listState, uiScope, sheet, shortsColumns) {
        { listPageContent(uiState, listState, viewModel, uiScope, scopeSave, isChannel, videos, pageUrl, subs, localPlaylists, toast, onOpen, selecting, asking, selected, sheet, shortsColumns) }
    }
    // The bottom padding keeps the last row and the loading row clear of the screen edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 16.dp),
        content = content,
    )
}

// Content of the list page column: the header, the tab strip, the section bodies and
// the media list.
internal fun LazyListScope.listPageContent(
    uiState: State<ListPageUi>,
    listState: LazyListState,
    viewModel: ListPageViewModel,
    uiScope: CoroutineScope,
    scopeSave: CoroutineScope,
    isChannel: Boolean,
    videos: List<MediaItem>,
    pageUrl: String,
    subs: SubscriptionRepository,
    localPlaylists: LocalPlaylistRepository,
    toast: Toaster,
    onOpen: (MediaItem) -> Unit,
    selecting: MutableState<Boolean>,
    asking: MutableState<BatchScope?>,
    selected: MutableState<Set<String>>,
    sheet: DownloadSheetController,
    shortsColumns: Int,
) {
    // The page header scrolls together with the list.
    uiState.value.header?.let { header ->
        listPageItem(header, videos, uiState, localPlaylists, toast, subs, selecting, asking, onOpen, scopeSave, pageUrl, isChannel)
    }
    // The tab strip stays pinned at the top while the list scrolls, and it appears only when the
    // page has sections.
    if (uiState.value.sections.isNotEmpty()) {
        stickyHeader(key = "tabs") {
            ChannelTabs(uiState.value.sections, uiState.value.section) { tab ->
                viewModel.select(tab)
                // Picks belong to the tab they were made in, so a new tab starts with none.
                selected.value = emptySet()
                // With the header at index 0 and the tabs at index 1, an index above 1 means the
                // user has scrolled into the list, so switching tabs brings the tabs back to the
                // top. Nearer the top, the current position is kept.
                if (listState.firstVisibleItemIndex > 1) { uiScope.launch { scrollToIndexOne(listState) } }
            }
        }
    }
    // Only the section body is emitted here. The plain list below covers the null section and the
    // tabs that fall through to Unit.
    when (val tab = uiState.value.section) {
        ChannelSection.Home -> channelHome(
            ui = uiState.value,
            onOpen = onOpen,
            onDownload = { sheet.open(it) },
            onSeeAll = { viewModel.select(ChannelSection.Tab(it)) },
        )
        ChannelSection.About -> item(key = "about") { ChannelAbout(uiState.value) }
        is ChannelSection.Tab -> when {
            // While a tab loads, one placeholder stands in for its whole body, and showList below
            // is false.
            uiState.value.tabLoading -> item(key = "tab-loading") { TabLoadingPlaceholder() }
            // Shorts use the grid except while selecting. In that case this branch is skipped and
            // the rows below show instead, so shorts can be picked.
            tab.tab == ChannelTab.SHORTS && !selecting.value -> {
                if (uiState.value.items.isEmpty()) {
                    item { EmptyShortsPlaceholder() }
                }
                shortsGrid(
                    items = uiState.value.items,
                    columns = shortsColumns,
                    onOpen = onOpen,
                    onDownload = { sheet.open(it) },
                )
            }
            else -> Unit
        }
        // Pages without sections have nothing here and rely only on the list.
        null -> Unit
    }
    // The plain list shows for pages without sections and for loaded tabs other than shorts (or shorts while selecting).
    val showList = when (val sec = uiState.value.section) {
        // Home and About never show the list.
        null -> true
        is ChannelSection.Tab -> !uiState.value.tabLoading && (sec.tab != ChannelTab.SHORTS || selecting.value)
        else -> false
    }
    // The empty placeholder appears only where the list itself would show.
    if (showList && uiState.value.items.isEmpty()) {
        item { EmptyListPlaceholder() }
    }
    // LazyColumn needs unique keys, so every item URL must be distinct.
    if (showList) {
        val items = uiState.value.items
        val row = ListPageItemContent(items, selecting, selected, videos, isChannel, uiState, onOpen, sheet)
        items(
            count = items.size,
            key = ItemKeyLookup({ (it as MediaItem).url }, items),
            contentType = ItemTypeLookup(DefaultItemKey, items),
        ) { index -> row(this, index) }
    }
    // Sits after every other item, so it shows at the bottom of whichever section is displayed.
    if (uiState.value.loadingMore) {
        item { LoadingMorePlaceholder() }
    }
}

/** Stands in for a tab's body while its first page loads. */
@Composable
private fun TabLoadingPlaceholder() {
    LoadingBox(Modifier.fillMaxWidth().height(240.dp))
}

@Composable
private fun EmptyShortsPlaceholder() {
    EmptyBox("No shorts", modifier = Modifier.fillMaxWidth().padding(top = 40.dp))
}

@Composable
private fun EmptyListPlaceholder() {
    EmptyBox("No videos", modifier = Modifier.fillMaxWidth().padding(top = 40.dp))
}

@Composable
private fun LoadingMorePlaceholder() {
    LoadingMoreIndicator()
}

// ── The hero header ─────────────────────────────────────────────────────────────

private fun LazyListScope.listPageItem(
    header: MediaItem,
    videos: List<MediaItem>,
    uiState: State<ListPageUi>,
    localPlaylists: LocalPlaylistRepository,
    toast: Toaster,
    subs: SubscriptionRepository,
    selecting: MutableState<Boolean>,
    asking: MutableState<BatchScope?>,
    onOpen: (MediaItem) -> Unit,
    scopeSave: CoroutineScope,
    url: String,
    isChannel: Boolean,
) {
    // The fixed contentType lets the lazy list reuse this composition slot only with other items
    // tagged "hero".
    item(contentType = "hero") {
        Column {
            // Banner, above the header.
            uiState.value.banner?.let { banner ->
                Thumbnail(
                    url = banner,
                    modifier = Modifier.fillMaxWidth().aspectRatio(6f),
                    0,
                )
            }
            // The 16.dp padding surrounds both the art and the text column, and the text is
            // centred vertically against the art.
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // A playlist shows its cover art; a channel shows its avatar.
                if (isChannel) {
                    Avatar(header.thumbnail, size = 64)
                } else {
                    // fillMaxWidth(0.4f) takes 40% of the row's width, and the 16:9 ratio sets its
                    // height from that width.
                    Thumbnail(
                        header.thumbnail,
                        Modifier.fillMaxWidth(0.4f).aspectRatio(16f / 9f),
                    )
                }
                Column(Modifier.padding(start = 16.dp)) {
                    Text(header.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The header's own subtitle, if any, joined with the video count.
                    val onList = header.subtitle().takeUnless { it.isBlank() }
                    // When the header has no count, count the loaded videos; a plus
                    // marks that more pages remain.
                    val counter = when {
                        // A counter is built only for a playlist whose streamCount is negative.
                        // For example, 20 loaded videos with next non-null give "20+ videos", and
                        // a subtitle "Mix" beside it becomes "Mix • 20+ videos".
                        isChannel || header.streamCount >= 0 -> null
                        else -> "${videos.size}${if (uiState.value.next != null) "+" else ""} videos"
                    }
                    // listOfNotNull drops the missing parts, so when both are null the Text below
                    // shows an empty string.
                    val sub = listOfNotNull(onList, counter).joinToString(" • ")
                    Text(
                        sub,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (isChannel) {
                        // remember(url) keeps one subscription flow per url instead of calling
                        // isSubscribed on every recomposition. The initial false shows "Subscribe"
                        // until the flow first emits.
                        val isSub by remember(url) { subs.isSubscribed(url) }.collectAsStateWithLifecycle(false)
                        // The isSub value read at click time is passed to toggleSubscription. The
                        // button label, icon and outlined style all follow the same flag.
                        PillButton(
                            if (isSub) "Subscribed" else "Subscribe",
                            { scopeSave.launch { toggleSubscription(subs, url, header, isSub) } },
                            Modifier.padding(top = 8.dp),
                            if (isSub) QtIcons.Check else QtIcons.Notifications,
                            outlined = isSub,
                        )
                    }
                }
            }
            // Description, shown only when there are no sections.
            uiState.value.description?.takeIf {
                // Both conditions are read from uiState.value, so the description hides as soon as
                // any section arrives.
                it.isNotBlank() && uiState.value.sections.isEmpty()
            }?.let { blurb ->
                Text(
                    blurb,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            // Playlist actions; not shown for channels.
            if (!isChannel && videos.isNotEmpty() && !selecting.value) {
                // Play and shuffle share the width; the icon button keeps its size.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The remember keys rebuild the lambda only when videos, onOpen or uiState
                    // change, so PillButton keeps the same instance across other recompositions.
                    // playAll receives the State object itself, not a value copied from it.
                    val onPlayAll: () -> Unit = remember(videos, onOpen, uiState) { { playAll(onOpen, uiState, videos) } }
                    PillButton("Play all", onPlayAll, Modifier.weight(1f), QtIcons.Play)
                    val shuffle: () -> Unit = remember(videos, onOpen, uiState) { { playAllShuffled(onOpen, uiState, videos) } }
                    PillButton("Shuffle", shuffle, Modifier.weight(1f), QtIcons.Shuffle, outlined = true)
                    // The lambda captures url, which playlist to save. The toast is handed to
                    // saveToPlaylist, which runs in scopeSave.
                    val saveToPlaylists: () -> Unit = remember(scopeSave, localPlaylists, url, toast) { { scopeSave.launch { saveToPlaylist(toast, localPlaylists, url) } } }
                    QtIconButton(
                        QtIcons.PlaylistAdd,
                        "Save to my playlists",
                        saveToPlaylists,
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    )
                }
            }
            // Offline cache controls, kept off the shuffle row. "All" gets the larger weight.
            if (videos.isNotEmpty() && !selecting.value) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weight of 1.35 against 1 gives "Download all" about 57% of the width
                    // that is left after the 10.dp gap. A click stores BatchScope.All in asking.
                    PillButton(
                        "Download all",
                        remember { { asking.value = BatchScope.All } },
                        Modifier.weight(1.35f),
                        QtIcons.Download,
                    )
                    // Setting selecting to true removes this row and the playlist row above it,
                    // because both require selecting.value to be false.
                    PillButton(
                        "Select",
                        remember(selecting) { { selecting.value = true } },
                        Modifier.weight(1f),
                        QtIcons.Checklist,
                        outlined = true,
                    )
                }
            }
        }
    }
}
