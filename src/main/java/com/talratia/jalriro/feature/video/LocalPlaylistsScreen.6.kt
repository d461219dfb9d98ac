/*
 * Shows the on-device playlists for either music or video, as chosen by music, which also goes to
 * the default view model's factory. The screen collects vm.lists as state and builds a lazy
 * column: an actions row first, then either an empty notice or one row per playlist. Tapping a row
 * passes that playlist to onOpen, and the top bar's back action calls onBack.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talratia.jalriro.core.designsystem.ListRow
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.model.LocalPlaylist
import com.talratia.jalriro.core.ui.EmptyBox
import com.talratia.jalriro.core.ui.readableWidth
import com.talratia.jalriro.core.ui.thisDevice

/*
 * Playlists the user creates or imports, kept on this device.
 */
@Composable
fun LocalPlaylistsScreen(
    onOpen: (LocalPlaylist) -> Unit,
    onBack: () -> Unit,
    music: Boolean = false,
    vm: LocalPlaylistsViewModel = viewModel { LocalPlaylistsViewModel(music) },
) {
    // lists can be null, and the column below handles that case as well as an empty list.
    val lists by vm.lists.collectAsState()
    var showCreate by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    // The music flag picks the top bar title; the subtitle always names this device.
    Scaffold(topBar = {
        QtTopBar(if (music) "Music playlists" else "Video playlists", onBack, "Saved on " + thisDevice)
    }) { pad ->
            LazyColumn(
                contentPadding = PaddingValues(bottom = 32.dp),
                modifier = Modifier.fillMaxSize().padding(pad).readableWidth(900.dp),
            ) {
                item(key = "actions") {
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Both buttons take weight 1f, so they split the row's width equally.
                        PillButton("New playlist", { showCreate = true }, Modifier.weight(1f),
                            leadingIcon = QtIcons.add)
                        // While vm.importing is true, this button reads Importing… and is
                        // disabled, so a second import cannot start until the first one ends.
                        PillButton(if (vm.importing) "Importing…" else "Import link",
                            { showImport = true }, Modifier.weight(1f),
                            leadingIcon = QtIcons.link, enabled = !vm.importing, primary = true)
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
                // duplicate keys in one lazy list. For example, 3 entries with the note "road
                // trip" give the subtitle "3 items · road trip", and a blank note gives "3 items".
                items(lists.orEmpty(), key = { it.id }) { pl ->
                    ListRow(pl.name, "${pl.entries.size} items" + if (pl.note.isBlank()) "" else " · ${pl.note}", Icons.Outlined.Bookmarks,
                        onClick = { onOpen(pl) })
                }
            }
    }
}
