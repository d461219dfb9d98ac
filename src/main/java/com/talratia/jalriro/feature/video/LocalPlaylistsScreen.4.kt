/*
 * Shows one locally stored playlist. A scaffold's top bar and body are fed from the playlist and
 * entries flows of a view model created per playlist id. Two remembered flags, handed to the top
 * bar, decide whether the rename or delete dialog is shown; both act through the view model.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talratia.jalriro.core.model.LocalPlaylist
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.ui.ConfirmDialog
import com.talratia.jalriro.core.ui.rememberTextSharer
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

@Composable
private fun NameDialog(
    title: String,
    initial: String,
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
        title = { nameDialogTitle(title) },
        text = { nameDialogField(text, label) },
        confirmButton = { nameDialogContent(onDone, onDismiss, text, confirm) },
        dismissButton = { nameDialogDismiss(onDismiss) },
    )
}

/** Screen for one local playlist, with its rename and delete dialogs. */
@Composable
fun LocalPlaylistScreen(
    id: Long,
    onBack: () -> Unit,
    onPlay: (LocalPlaylist, List<MediaItem>, Int) -> Unit,
    onDownloadAll: (query: String, titles: List<String>) -> Unit,
) {
    // One view model per playlist id.
    val vm = koinViewModel<LocalPlaylistViewModel>(key = "lpl$id") { parametersOf(id) }
    val list by vm.playlist.collectAsStateWithLifecycle()
    val entries by vm.entries.collectAsStateWithLifecycle()
    val shareText = rememberTextSharer()
    val renaming = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    // Copied into a local val so the null check below can smart-cast it; a delegated property
    // cannot be smart-cast.
    val current = list
    // A null entries value is treated as an empty list, so the top bar and body always get a list.
    val items = (entries ?: emptyList()).map { it.item }

    Scaffold(
        topBar = {
            LocalPlaylistTopBar(current, onBack, items, shareText, renaming, deleting)
        },
    ) { padding ->
        LocalPlaylistBody(current, items, onPlay, onDownloadAll, entries, vm, padding)
    }

    // The rename dialog needs the loaded playlist for its starting name, so it stays hidden while
    // current is null.
    if (renaming.value && current != null) {
        NameDialog(
            title = "Rename playlist",
            initial = current.name,
            confirm = "Save",
            onDismiss = { renaming.value = false }, onDone = { vm.rename(it) },
        )
    }
    // Confirming deletes the playlist before navigating back.
    if (deleting.value) {
        ConfirmDialog("Delete this playlist?", "Only the list is removed; downloaded files stay.",
            "Delete", onConfirm = { vm.delete(); onBack() }, onDismiss = { deleting.value = false })
    }
}
