/*
 * Builds the scrolling content of a list page that shows either a channel or a playlist, and the
 * LazyColumn that hosts it. listPageBody works out how many shorts columns fit the available
 * width. It then hands every state holder and repository to listPageContent, which runs as the
 * LazyColumn content block. listPageContent reads the page state through currentUi(uiState) at
 * each step and emits items in a fixed order: the header, the sticky tabs, the body of the chosen
 * section, the plain media list and a trailing loading row. Selection state lives in the caller's
 * MutableStates, and clicks, long clicks and the list both read and write it.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talratia.jalriro.core.data.LocalPlaylistRepository
import com.talratia.jalriro.core.data.SubscriptionRepository
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.ChannelRef
import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.MediaKind
import com.talratia.jalriro.core.ui.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the list page column: the header, the tab strip, the section bodies and
// the media list, plus the box-sized layout that hosts them.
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
    asking: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    sheet: DownloadSheetController,
    shortsColumns: Int,
) {
    // The page header scrolls together with the list.
    currentUi(uiState).header?.let { header ->
        item {
            // Only a channel page with at least one video can show as saved. The channel id comes
            // from the first video that has one. The pinned flow starts from an empty list, so
            // saved stays false until the repository emits.
            val saved = isChannel && videos.isNotEmpty() &&
                channelSaved(
                    pinned = subs.pinned.collectAsStateWithLifecycle(emptyList()).value,
                    channelId = videos.firstNotNullOfOrNull { it.channel.id },
                    channelSourceUrl = pageUrl,
                )
            ListPageHeader(
                title = header.title,
                count = videos.size,
                author = header.channel.name,
                thumbnail = header.thumbnail,
                isChannel = isChannel,
                saved = saved,
                onAddLocalPlaylist = { selecting.value = true },
                onToggleSubscribe = {
                    scopeSave.launch {
                        // The id is looked up again inside the coroutine. If no video carries a
                        // channel id, subscribing does nothing, while unsubscribing still works
                        // because it goes by page URL.
                        val id = videos.firstNotNullOfOrNull { it.channel.id }
                        if (saved) {
                            // The saved value used here is the one captured when the header was
                            // composed.
                            subs.removeChannelByUrl(pageUrl)
                        } else {
                            id?.let { subs.addChannel(it, header.channel.name, pageUrl) }
                        }
                    }
                },
                onOpenChannel = header.channel.url?.let { channelHref ->
                    { onOpen(MediaItem(channelHref, channelHref, header.channel.name, viewCount = null, thumbnail = null, duration = null, kind = MediaKind.CHANNEL, channel = ChannelRef(id = null, name = header.channel.name, avatar = null, url = channelHref)))
                    }
                },
                onInitialize = { path: String -> localPlaylists.initialize(path) },
                onOpenLocalPlaylist = onOpen,
            )
        }
    }
    // The tab strip stays pinned at the top while the list scrolls, and it appears only when the
    // page has sections.
    if (currentUi(uiState).sections.isNotEmpty()) {
        stickyHeader(key = "tabs") {
            ChannelTabs(currentUi(uiState).sections, currentUi(uiState).section) { tab ->
                viewModel.select(tab)
                // With the header at index 0 and the tabs at index 1, an index above 1 means the
                // user has scrolled into the list, so switching tabs jumps back to the top. Nearer
                // the top, the current position is kept.
                if (listState.firstVisibleItemIndex > 1) { uiScope.launch { listState.scrollToItem(0) } }
            }
        }
    }
    // Only the section body is emitted here. The plain list below covers the null section and the
    // tabs that fall through to Unit.
    when (val tab = currentUi(uiState).section) {
        ChannelSection.Home -> channelHome(
            ui = currentUi(uiState),
            onOpen = onOpen,
            onDownload = { sheet.open(it) },
            onSelectTab = { viewModel.select(ChannelSection.Tab(it)) },
        )
        ChannelSection.About -> item(key = "about") { ChannelAbout(currentUi(uiState)) }
        is ChannelSection.Tab -> when {
            // While a tab loads, one placeholder stands in for its whole body, and showList below
            // is false.
            currentUi(uiState).tabLoading -> item(key = "tab-loading") { TabLoadingPlaceholder() }
            // Shorts use the grid except while selecting. In that case this branch is skipped and
            // the rows below show instead, so shorts can be picked.
            tab.tab == ChannelTab.SHORTS && !isSelecting(selecting) -> {
                if (currentUi(uiState).items.isEmpty()) {
                    item { EmptyShortsPlaceholder() }
                }
                shortsGrid(
                    items = currentUi(uiState).items,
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
    val showList = when (val sec = currentUi(uiState).section) {
        // Home and About never show the list.
        null -> true
        is ChannelSection.Tab -> !currentUi(uiState).tabLoading && (sec.tab != ChannelTab.SHORTS || isSelecting(selecting))
        else -> false
    }
    // The empty placeholder appears only where the list itself would show.
    if (showList && currentUi(uiState).items.isEmpty()) {
        item { EmptyListPlaceholder() }
    }
    // LazyColumn needs unique keys, so every item URL must be distinct.
    if (showList) items(currentUi(uiState).items, key = { it.url }) { item ->
        MediaItemRow(
            item = item,
            selecting = isSelecting(selecting),
            selected = item.url in selected.value,
            onClick = {
                when {
                    // Toggles the URL in or out of the set. For example, with {a} selected,
                    // clicking a gives {} and clicking b gives {a, b}.
                    isSelecting(selecting) -> selected.value = if (item.url in selected.value) selected.value - item.url else selected.value + item.url
                    // Channel pages attach the header's channel name to the opened video. Other
                    // pages leave the channel empty and take a missing thumbnail from the matching
                    // entry in videos.
                    isChannel -> onOpen(
                        MediaItem(
                            url = item.url,
                            id = item.url,
                            title = item.title,
                            viewCount = item.viewCount,
                            thumbnail = item.thumbnail,
                            duration = item.duration,
                            kind = MediaKind.VIDEO,
                            channel = ChannelRef(id = null, name = currentUi(uiState).header?.channel?.name, avatar = null, url = null),
                        )
                    )
                    else -> onOpen(
                        MediaItem(
                            url = item.url,
                            id = item.url,
                            title = item.title,
                            viewCount = item.viewCount,
                            thumbnail = item.thumbnail ?: videos.firstOrNull { it.url == item.url }?.thumbnail,
                            duration = item.duration,
                            kind = MediaKind.VIDEO,
                            channel = ChannelRef(id = null, name = null, avatar = null, url = null),
                        )
                    )
                }
            },
            onLongClick = { if (!isSelecting(selecting)) selected.value = setOf(item.url) },
            onDownload = { sheet.open(item) },
        )
    }
    // Sits after every other item, so it shows at the bottom of whichever section is displayed.
    if (currentUi(uiState).loadingMore) {
        item { LoadingMorePlaceholder() }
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
    asking: MutableState<Boolean>,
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
