/*
 * Shows the local playlists of one library, music or video, in a scaffold, and offers two text
 * dialogs: one to create a playlist, one to import a playlist from a link. Two remembered flags,
 * creating and importing, decide which dialog is shown, and dismissing a dialog resets its flag.
 * Both dialogs hand their text to private helpers that call the view model and pass any new
 * playlist id to onOpen.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.rememberToaster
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
    var creating by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf(false) }

    Scaffold(
        topBar = { LocalPlaylistsTopBar(music, onBack) },
        content = { pv -> LocalPlaylistsContent(vm, lists, music, onOpen, creating, importing, pv) },
    )

    if (creating) {
        // Remembering with no keys keeps the same lambda across recompositions.
        val dismiss = remember { { creating = false } }
        // The lambda is rebuilt whenever vm or onOpen changes, so it never calls a stale view
        // model or callback.
        val createPlaylist = remember(vm, onOpen) {
            { name: String -> onCreatePlaylist(vm, onOpen, name) }
        }
        NameDialog(
            title = "New playlist",
            initial = "",
            onDismiss = dismiss,
            onDone = createPlaylist,
        )
    }
    if (importing) {
        val dismiss = remember { { importing = false } }
        // toast is also a key because the helper uses it.
        val importLink = remember(vm, onOpen, toast) {
            { link: String -> onImportLink(vm, onOpen, toast, link) }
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

private fun onCreatePlaylist(vm: LocalPlaylistsViewModel, onOpen: (Long) -> Unit, name: String) {
    // create returns a nullable id, and the playlist only opens when that id is not null.
    vm.create(name)?.let(onOpen)
}

private fun onImportLink(vm: LocalPlaylistsViewModel, onOpen: (Long) -> Unit, toast: Toaster, link: String) {
    // The progress toast shows at once. The callback later opens the new id, or else shows msg, or
    // a default text when msg is null.
    toast("Importing playlist…")
    vm.importLink(link) { id, msg ->
        if (id != null) onOpen(id) else toast(msg ?: "Couldn't import that playlist")
    }
}
