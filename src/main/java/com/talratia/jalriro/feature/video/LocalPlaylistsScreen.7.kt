/*
 * Builds the pieces of the local playlists screen: a reusable single-field name dialog, the
 * playlist top bar with its share, rename and delete actions, and helpers that route create and
 * import results. The dialog keeps its typed text in one remembered MutableState, which the field
 * writes and the confirm button reads. The top bar actions change no data themselves: share hands
 * a built text body to onShare, while rename and delete only flip the MutableState flags the
 * caller passes in.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.model.LocalPlaylist
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.ui.Toaster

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
    label: String,
    confirm: String,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // initial is read only on first composition; later changes to it do not reset the field.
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
