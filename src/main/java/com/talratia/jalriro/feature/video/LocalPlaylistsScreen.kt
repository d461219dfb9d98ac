/*
 * The local playlists of one library, music or video, and the page of one local playlist.
 *
 * LocalPlaylistsScreen shows the playlists in a scaffold, and offers two text dialogs: one to
 * create a playlist, one to import a playlist from a link. Two remembered flags, creating and
 * importing, decide which dialog is shown, and dismissing a dialog resets its flag. Both dialogs
 * hand their text to private helpers that call the view model and pass any new playlist id to
 * onOpen.
 *
 * LocalPlaylistScreen shows one playlist: a header with play, shuffle and download-all, then one
 * row per entry. Its top bar shares the links, and two remembered flags decide whether the rename
 * or delete dialog is shown; both act through the view model.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.model.LocalPlaylist
import com.talratia.jalriro.core.model.LocalPlaylistEntry
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.ui.ConfirmDialog
import com.talratia.jalriro.core.ui.CornerLabel
import com.talratia.jalriro.core.ui.EmptyBox
import com.talratia.jalriro.core.ui.MusicThumbPlaceholderContent
import com.talratia.jalriro.core.ui.Thumbnail
import com.talratia.jalriro.core.ui.ThumbPlaceholderContent
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.accentFor
import com.talratia.jalriro.core.ui.readableWidth
import com.talratia.jalriro.core.ui.rememberTextSharer
import com.talratia.jalriro.core.ui.rememberToaster
import com.talratia.jalriro.core.ui.thisDevice
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** The user's own playlists (music or video) in the local library. */
@Composable
fun LocalPlaylistsScreen(
    music: Boolean,
    onBack: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    // Separate view model instance per library (music or video).
    val vm: LocalPlaylistsViewModel = koinViewModel(key = "lp$music") { parametersOf(music) }
    // Collection stops while the screen is below the started state.
    val lists by vm.playlists.collectAsStateWithLifecycle()
    val toast = rememberToaster()
    val creating = remember { mutableStateOf(false) }
    val importing = remember { mutableStateOf(false) }

    Scaffold(
        topBar = { LocalPlaylistsTopBar(music, onBack) },
        content = { pv -> LocalPlaylistsContent(vm, lists, music, onOpen, creating, importing, pv) },
    )

    if (creating.value) {
        // Remembering with no keys keeps the same lambda across recompositions.
        val dismiss = remember { { creating.value = false } }
        // The lambda is rebuilt whenever vm or onOpen changes, so it never calls a stale view
        // model or callback.
        val create = remember(vm, onOpen) {
            { name: String -> createPlaylist(vm, onOpen, name) }
        }
        NameDialog(
            title = "New playlist",
            initial = "",
            onDismiss = dismiss,
            onDone = create,
        )
    }
    if (importing.value) {
        val dismiss = remember { { importing.value = false } }
        // toast is also a key because the helper uses it.
        val importLink = remember(vm, onOpen, toast) {
            { link: String -> importPlaylist(vm, onOpen, toast, link) }
        }
        NameDialog(
            title = "Import a playlist",
            initial = "",
            label = if (music) "YouTube Music or SoundCloud playlist link" else "YouTube playlist link",
            confirm = "Import",
            onDismiss = dismiss,
            onDone = importLink,
        )
    }
}

// The music flag picks the top bar title; the subtitle always names this device.
@Composable
private fun LocalPlaylistsTopBar(music: Boolean, onBack: () -> Unit) {
    QtTopBar(if (music) "Music playlists" else "Video playlists", onBack, "Saved on " + thisDevice)
}

/**
 * An actions row first, then either an empty notice or one card per playlist. lists can be null,
 * and the column handles that case as well as an empty list.
 */
@Composable
private fun LocalPlaylistsContent(
    vm: LocalPlaylistsViewModel,
    lists: List<LocalPlaylist>?,
    music: Boolean,
    onOpen: (Long) -> Unit,
    creating: MutableState<Boolean>,
    importing: MutableState<Boolean>,
    pad: PaddingValues,
) {
    LazyColumn(
        contentPadding = PaddingValues(bottom = 32.dp),
        modifier = Modifier.fillMaxSize().padding(pad).readableWidth(900.dp),
    ) {
        item(key = "actions") {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both buttons take weight 1f, so they split the row's width equally.
                PillButton("New playlist", { creating.value = true }, Modifier.weight(1f),
                    icon = QtIcons.add, secondary = true)
                // While vm.importing is true, this button reads Importing… and is
                // disabled, so a second import cannot start until the first one ends.
                PillButton(if (vm.importing) "Importing…" else "Import link",
                    { importing.value = true }, Modifier.weight(1f),
                    icon = QtIcons.link, enabled = !vm.importing)
            }
        }
        // The explicit == true means a null list shows no empty notice, and only the
        // actions row is drawn.
        if (lists?.isEmpty() == true) item(key = "empty") {
            EmptyBox("No playlists yet",
                if (music) "Make one, or save songs from the music player" else "Make one, or save videos from the video page",
                icon = QtIcons.playlistPlay, modifier = Modifier.fillMaxWidth().padding(top = 60.dp))
        }
        // Keys come from playlist ids, so ids must be unique, because Compose rejects
        // duplicate keys in one lazy list.
        items(lists.orEmpty(), key = { it.id }) { pl ->
            PlaylistCard(pl, onClick = { onOpen(pl.id) })
        }
    }
}

/**
 * onOpen is handed straight to the view model's create call.
 */
private fun createPlaylist(vm: LocalPlaylistsViewModel, onOpen: (Long) -> Unit, name: String) {
    vm.create(name, onOpen)
}

/**
 * On success the returned id is opened; on failure a toast shows the exception message, or a
 * fallback text when the message is null.
 */
private fun importResult(onOpen: (Long) -> Unit, toast: Toaster, r: Result<Long>) {
    r.onSuccess { onOpen(it) }
    r.exceptionOrNull()?.let { toast.show(it.message ?: "Couldn't read that playlist", true) }
}

private fun importPlaylist(vm: LocalPlaylistsViewModel, onOpen: (Long) -> Unit, toast: Toaster, link: String) {
    vm.import(link) { r -> importResult(onOpen, toast, r) }
}

// A tappable playlist row: cover, title with item count, and a chevron.
@Composable
fun PlaylistCard(p: LocalPlaylist, onClick: () -> Unit) {
    // pressable is applied before padding, so the press target and its 0.98 scale cover the padded
    // area across the full row width.
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(onClick = onClick, scale = 0.98f)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(p, Modifier.width(120.dp))
        // weight(1f) gives the text column the width left after the fixed 120dp cover and the
        // chevron, so long names are cut at two lines instead of pushing the chevron off screen.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(p.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Subtitle text is built by itemCount from the playlist's count and isMusic flag.
            Text(
                itemCount(p.count, p.isMusic),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A null contentDescription makes accessibility services treat the chevron as decorative.
        Icon(
            QtIcons.chevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Draws the cover artwork of a local playlist: a placeholder icon when there are no covers,
// one image when there are fewer than four, and a two-by-two grid otherwise.
@Composable
private fun Cover(p: LocalPlaylist, modifier: Modifier) {
    // Clip is applied before background, so this shape rounds both the fill colour and any cropped
    // images drawn inside.
    val shape = RoundedCornerShape(16.dp)
    // Music playlists get a square cover; others use a 1.6:1 aspect ratio
    Box(
        modifier
            .aspectRatio(if (p.isMusic) 1f else 1.6f)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        if (p.covers.isEmpty()) {
            Icon(QtIcons.playlistPlay, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(32.dp))
        } else if (p.covers.size < 4) {
            // With one to three covers, only the first is shown; the rest are ignored.
            AsyncImage(model = p.covers.first(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Column(Modifier.fillMaxSize()) {
                // Each row takes weight 1f, so the two rows split the box height equally.
                for (r in 0 until 2) Row(Modifier.weight(1f)) {
                    // Index r * 2 + k gives 0 and 1 for the top row and 2 and 3 for the bottom, so
                    // covers beyond the fourth are never drawn.
                    for (k in 0 until 2) AsyncImage(
                        model = p.covers[r * 2 + k], contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.weight(1f).fillMaxSize(),
                    )
                }
            }
        }
    }
}

// ── The name dialog ─────────────────────────────────────────────────────────────

/**
 * The button is enabled only for non-blank text and closes the dialog right after submitting. It
 * reads text.value at click time, so text need not be a remember key.
 */
@Composable
private fun NameDialogConfirmButton(
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
    text: MutableState<String>,
    confirm: String,
) {
    TextButton(
        onClick = remember(onDone, onDismiss) { {
            onDone(text.value)
            onDismiss()
        } },
        enabled = text.value.isNotBlank(),
    ) { Text(confirm) }
}

@Composable
private fun NameDialogCancelButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Cancel") }
}

@Composable
private fun NameDialogField(text: MutableState<String>, label: String) {
    OutlinedTextField(
        value = text.value,
        onValueChange = remember { { text.value = it } },
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

/** Single-field name prompt. */
@Composable
private fun NameDialog(
    title: String,
    initial: String = "",
    label: String = "Name",
    confirm: String = "Create",
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // Seeded from initial only on first composition, so a later change to initial does not reset
    // text the user is editing.
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { NameDialogField(text, label) },
        confirmButton = {
            NameDialogConfirmButton(
                onDone = onDone,
                onDismiss = onDismiss,
                text = text,
                confirm = confirm,
            )
        },
        dismissButton = { NameDialogCancelButton(onDismiss) },
    )
}

// ── One playlist ────────────────────────────────────────────────────────────────

/** Screen for one local playlist, with its rename and delete dialogs. */
@Composable
fun LocalPlaylistScreen(
    id: Long,
    onBack: () -> Unit,
    onPlay: (LocalPlaylist, List<MediaItem>, Int) -> Unit,
    onDownloadAll: (name: String, links: List<String>) -> Unit,
) {
    // One view model per playlist id.
    val vm = koinViewModel<LocalPlaylistViewModel>(key = "lpl$id") { parametersOf(id) }
    val list by vm.playlist.collectAsStateWithLifecycle()
    val entries = vm.entries.collectAsStateWithLifecycle()
    val shareText = rememberTextSharer()
    val renaming = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    // Copied into a local val so the null check below can smart-cast it; a delegated property
    // cannot be smart-cast.
    val current = list
    // A null entries value is treated as an empty list, so the top bar and body always get a list.
    val items = (entries.value ?: emptyList()).map { it.item }

    Scaffold(
        topBar = {
            LocalPlaylistTopBar(current, onBack, items, shareText, renaming, deleting)
        },
    ) { padding ->
        localPlaylistBody(current, items, onPlay, onDownloadAll, entries, vm, padding)
    }

    // The rename dialog needs the loaded playlist for its starting name, so it stays hidden while
    // current is null.
    if (renaming.value && current != null) {
        NameDialog(
            title = "Rename playlist",
            initial = current.name,
            confirm = "Save",
            onDismiss = { renaming.value = false }, onDone = { localPlaylistRename(vm, it) },
        )
    }
    // Confirming deletes the playlist before navigating back.
    if (deleting.value) {
        ConfirmDialog("Delete this playlist?", "Only the list is removed; downloaded files stay.",
            "Delete", onConfirm = { vm.delete(); onBack() }, onDismiss = { deleting.value = false })
    }
}

@Composable
private fun LocalPlaylistTopBar(
    list: LocalPlaylist?,
    onBack: () -> Unit,
    items: List<MediaItem>,
    onShare: (title: String, body: String) -> Unit,
    renaming: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
    // The title is empty and the subtitle null until the playlist is loaded.
    QtTopBar(
        list?.name ?: "",
        onBack,
        list?.let { itemCount(it.count, it.isMusic) },
    ) {
        LocalPlaylistActions(list, items, onShare, renaming, deleting)
    }
}

@Composable
private fun LocalPlaylistActions(
    list: LocalPlaylist?,
    items: List<MediaItem>,
    onShare: (title: String, body: String) -> Unit,
    renaming: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
    QtIconButton(
        QtIcons.share,
        "Share playlist",
        remember(list, items, onShare) { {
            // Nothing is shared before the playlist loads or while it is empty. For "Mix" with two
            // items the body is "Mix", both URLs on separate lines, then a blank line and the
            // footer.
            if (list != null && items.isNotEmpty()) {
                // Playlist name, one URL per line, then a blank line and the footer
                val body = buildString {
                    append(list.name).append('\n')
                    items.forEach { append(it.url).append('\n') }
                    append("\nShared with N Downloader")
                }
                onShare(list.name, body)
            }
        } },
    )
    // Both buttons only set a flag, so the caller decides which dialog to show.
    QtIconButton(QtIcons.edit, "Rename", remember { { renaming.value = true } })
    QtIconButton(QtIcons.delete, "Delete playlist", remember { { deleting.value = true } })
}

// Header of one local playlist: cover, title, item count and action buttons.
@Composable
private fun LocalPlaylistItem(
    list: LocalPlaylist,
    items: List<MediaItem>,
    onPlay: (LocalPlaylist, List<MediaItem>, Int) -> Unit,
    onDownloadAll: (String, List<String>) -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Music playlists get a narrower cover, 120dp against 168dp.
            Cover(list, Modifier.width(if (list.isMusic) 120.dp else 168.dp))
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text(
                    list.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Negative durations count as zero, so they never lower the sum. For example, 200,
                // -5 and 100 give 300.
                val total = items.sumOf { it.durationSec.coerceAtLeast(0) }
                // The count comes from list.count, not items.size, so it can differ from the
                // loaded items. The duration suffix appears only when the total is above zero.
                Text(
                    itemCount(list.count, list.isMusic) +
                        (if (total > 0) " · ${Format.duration(total)}" else ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The imported label shows only when the playlist has a non-null source.
                if (list.source != null) {
                    Text(
                        "Imported playlist",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        Row(
            Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The empty check inside the lambda repeats the enabled flag. The call gets the items
            // in their stored order.
            PillButton(
                "Play all", { if (items.isNotEmpty()) onPlay(list, items, 0) }, Modifier.weight(1f),
                icon = QtIcons.play, enabled = items.isNotEmpty(),
            )
            // shuffled() returns a new list, so the stored order stays the same. Index 0 is the
            // first item of the shuffled order.
            PillButton(
                "Shuffle", { if (items.isNotEmpty()) onPlay(list, items.shuffled(), 0) }, Modifier.weight(1f),
                icon = QtIcons.shuffle, enabled = items.isNotEmpty(), secondary = true,
            )
        }
        // The callback gets the playlist name and every item's url, in order.
        PillButton(
            "Download all",
            { onDownloadAll(list.name, items.map { it.url }) },
            Modifier.fillMaxWidth().padding(top = 10.dp),
            icon = QtIcons.download, enabled = items.isNotEmpty(), secondary = true,
        )
    }
}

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
    items: List<MediaItem>,
    onDownloadAll: (String, List<String>) -> Unit,
    list: LocalPlaylist,
    onPlay: (LocalPlaylist, List<MediaItem>, Int) -> Unit,
    entries: State<List<LocalPlaylistEntry>?>,
    vm: LocalPlaylistViewModel,
) {
    // The fixed key "head" keeps the header's identity stable while the rows change.
    item(key = "head") { LocalPlaylistItem(list, items, onPlay, onDownloadAll) }
    // The empty-state item appears only when the entries are non-null and empty. A null result
    // shows neither the empty state nor any rows.
    if (entries.value?.isEmpty() == true) {
        item(key = "empty") { localPlaylistEmptyItem(list) }
    }
    // A null result falls back to an empty list, so no rows are added.
    val entriesList = entries.value ?: emptyList()
    // Rows are keyed by entry id, which Compose requires to be unique. Duplicate ids would throw.
    itemsIndexed(entriesList, key = { _, e -> e.id }) { index, e ->
        // A tap plays the playlist from this entry; the close button removes just this entry.
        EntryRow(e, list.isMusic, onClick = { onPlay(list, items, index) }, onRemove = { vm.remove(e) })
    }
}

@Composable
private fun localPlaylistBody(
    list: LocalPlaylist?,
    items: List<MediaItem>,
    onPlay: (LocalPlaylist, List<MediaItem>, Int) -> Unit,
    onDownloadAll: (String, List<String>) -> Unit,
    entries: State<List<LocalPlaylistEntry>?>,
    vm: LocalPlaylistViewModel,
    pad: PaddingValues
) {
    // The placeholder box applies the same padding as the list.
    if (list == null) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(pad)
        )
    } else {
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).readableWidth(900.dp),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) { localPlaylistLazyContent(items, onDownloadAll, list, onPlay, entries, vm) }
    }
}

private fun localPlaylistRename(vm: LocalPlaylistViewModel, it: String) {
    vm.rename(it)
}

@Composable
private fun EntryRow(e: LocalPlaylistEntry, music: Boolean, onClick: () -> Unit, onRemove: () -> Unit) {
    // The whole row is pressable and shrinks slightly when pressed, so tapping anywhere except the
    // close button calls onClick.
    Row(
        Modifier.fillMaxWidth().pressable(pressedScale = 0.98f, interactionSource = null, onClick = onClick).padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val th = e.item.thumbnail
        // Music entries get a square thumbnail, videos a 16:9 one.
        Thumbnail(
            th,
            Modifier.width(if (music) 56.dp else 128.dp)
                .aspectRatio(if (music) 1f else 16f / 9f),
            12,
            overlay = { entryRowThumbnail(music, e) },
            placeholder = {
                val accent = accentFor(e.item.title)
                if (music) MusicThumbPlaceholderContent(accent, iconSize = 18.dp, labels = false)
                else ThumbPlaceholderContent(accent, iconSize = 22.dp)
            },
        )
        // Weight 1f gives the text column all width left after the thumbnail, keeping the close
        // button pinned at the end.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(e.item.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank uploader adds no second line, so the title stands alone.
            if (e.item.uploader.isNotBlank())
                Text(e.item.uploader, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // Calls onRemove, a separate callback from the row's onClick.
        QtIconButton(QtIcons.Close, "Remove from playlist", onRemove, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun BoxScope.entryRowThumbnail(music: Boolean, e: LocalPlaylistEntry) {
    // A duration label appears only for non-music entries with a positive duration. An entry with
    // a duration of 0 gets no label.
    if (!music && e.item.durationSec > 0) {
        CornerLabel(Format.duration(e.item.durationSec))
    }
}

/**
 * Zero counts as plural: itemCount(1, true) gives "1 song", itemCount(0, false) gives "0 videos".
 */
fun itemCount(n: Int, music: Boolean): String =
    "$n " + if (music) if (n == 1) "song" else "songs" else if (n == 1) "video" else "videos"
