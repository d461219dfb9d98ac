/*
 * Renders a saved local playlist as a scrolling list. While the playlist is null, the body shows
 * an empty padded box. Once it is set, the body shows a LazyColumn with three parts: a header, an
 * optional empty-state item, and one row per entry. The entries are read from the State passed in
 * through localPlaylistEntries. The entry list is evaluated twice, once for the empty check and
 * once for the rows.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.model.LocalPlaylist
import com.talratia.jalriro.core.model.LocalPlaylistEntry
import com.talratia.jalriro.core.ui.CornerLabel
import com.talratia.jalriro.core.ui.EmptyBox
import com.talratia.jalriro.core.ui.readableWidth

@Composable
private fun LazyItemScope.localPlaylistEmptyItem(list: LocalPlaylist) {
    // Music playlists point the user to the music player, and other playlists point to a video
    // page.
    val s = if (list.isMusic) "Tap + in the music player to save songs here"
    else "Tap + on a video page to save videos here"
    val modifier = Modifier.fillMaxWidth()
    EmptyBox("Nothing here yet", s, modifier.padding(top = 40.dp), QtIcons.playlistAdd)
}

private fun LazyListScope.localPlaylistLazyContent(
    items: List<LocalPlaylistEntry>,
    onDownloadAll: (LocalPlaylist, List<LocalPlaylistEntry>) -> Unit,
    list: LocalPlaylist,
    onPlay: (LocalPlaylist, LocalPlaylistEntry, Int) -> Unit,
    entries: androidx.compose.runtime.State<List<LocalPlaylistEntry>?>,
    vm: LocalPlaylistViewModel,
) {
    // The fixed key "head" keeps the header's identity stable while the rows change.
    item(key = "head") { localPlaylistHeader(items, onDownloadAll, list, onPlay) }
    // The empty-state item appears only when the entries are non-null and empty. A null result
    // shows neither the empty state nor any rows.
    if (localPlaylistEntries(entries)?.isEmpty() == true) {
        item(key = "empty") { localPlaylistEmptyItem(list) }
    }
    // A null result falls back to an empty list, so no rows are added.
    val entriesList = localPlaylistEntries(entries) ?: emptyList()
    // Rows are keyed by entry id, which Compose requires to be unique. Duplicate ids would throw.
    itemsIndexed(entriesList, key = { _, e -> e.id }) { index, e ->
        localPlaylistItem(entriesList, list, onPlay, items, vm, index, e)
    }
}

@Composable
private fun localPlaylistBody(
    list: LocalPlaylist?,
    items: List<LocalPlaylistEntry>,
    onPlay: (LocalPlaylist, LocalPlaylistEntry, Int) -> Unit,
    onDownloadAll: (LocalPlaylist, List<LocalPlaylistEntry>) -> Unit,
    entries: androidx.compose.runtime.State<List<LocalPlaylistEntry>?>,
    vm: LocalPlaylistViewModel,
    pad: androidx.compose.foundation.layout.PaddingValues
) {
    // The placeholder box applies the same padding as the list.
    if (list == null) {
        androidx.compose.foundation.layout.Box(
            Modifier
                .fillMaxSize()
                .padding(pad)
        )
    } else {
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).readableWidth(900.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 32.dp),
        ) { localPlaylistLazyContent(items, onDownloadAll, list, onPlay, entries, vm) }
    }
}

private fun localPlaylistRename(vm: LocalPlaylistViewModel, it: String) {
    vm.rename(it)
}

@Composable
private fun BoxScope.entryRowThumbnail(music: Boolean, e: LocalPlaylistEntry) {
    // A duration label appears only for non-music entries with a positive duration. An entry with
    // a duration of 0 gets no label.
    if (!music && e.item.durationSec > 0) {
        CornerLabel(Format.duration(e.item.durationSec))
    }
}
