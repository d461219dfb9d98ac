/*
 * Composable destinations for the desktop navigation graph: each reads its typed route from the
 * back-stack entry, builds navigation callbacks and passes them to a shared or desktop screen.
 * Callbacks are wrapped in remember keyed on the controller (and the music player where it is
 * used), so a screen gets the same lambda instances across recompositions while those keys are
 * unchanged. Every back action pops one entry, and bulk actions all build BulkRoute the same way.
 */
package com.talratia.jalriro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.talratia.jalriro.core.model.LocalPlaylist
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.navigation.BulkRoute
import com.talratia.jalriro.core.navigation.LocalPlaylistRoute
import com.talratia.jalriro.core.navigation.LocalPlaylistsRoute
import com.talratia.jalriro.core.navigation.PlayerRoute
import com.talratia.jalriro.core.navigation.VideoQueue
import com.talratia.jalriro.core.navigation.VideoRoute
import com.talratia.jalriro.desktop.player.DesktopMusic
import com.talratia.jalriro.feature.video.LocalPlaylistScreen
import com.talratia.jalriro.feature.video.LocalPlaylistsScreen

@Composable
private fun localPlaylistsDestination(nav: NavHostController, e: NavBackStackEntry) {
    // The music flag from the route is forwarded to the screen unchanged.
    val music = e.toRoute<LocalPlaylistsRoute>().music
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack(); Unit } }
    val onOpen: (Long) -> Unit = remember(nav) { { id -> openLocalPlaylist(nav, id) } }
    LocalPlaylistsScreen(music, onBack, onOpen)
}

@Composable
private fun localPlaylistDestination(nav: NavHostController, music: DesktopMusic, e: NavBackStackEntry) {
    val route = e.toRoute<LocalPlaylistRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack(); Unit } }
    // Music playlists play in the desktop music player; other playlists queue the whole list
    // and open the selected video so next/previous move through it.
    val onPlay: (LocalPlaylist, List<MediaItem>, Int) -> Unit = remember(music, nav) {
        { pl, items, index ->
            if (pl.isMusic) {
                music.play(items, index)
                // launchSingleTop keeps repeated plays from stacking several player entries on the
                // back stack.
                nav.navigate(PlayerRoute) { launchSingleTop = true }
            } else {
                VideoQueue.start(pl.name, items)
                // The index must lie within items, or this lookup throws.
                val track = items[index]
                // A blank title becomes null, so for a title of "" the video route gets no title;
                // url and thumbnail are taken as they are.
                nav.navigate(VideoRoute(track.url, track.title.ifBlank { null }, track.thumbnail))
            }
        }
    }
    // Links are joined one per line, so ["a", "b"] becomes "a\nb", and the playlist name is passed
    // as the second argument.
    val onBulk: (String, List<String>) -> Unit = remember(nav) {
        { pl, links -> nav.navigate(BulkRoute(links.joinToString("\n"), pl)) }
    }
    LocalPlaylistScreen(route.id, onBack, onPlay, onBulk)
}
