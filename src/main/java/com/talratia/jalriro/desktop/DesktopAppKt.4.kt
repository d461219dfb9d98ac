/*
 * Turns navigation back-stack entries into calls to the video feature screens, so each screen gets
 * ready-made callbacks instead of the NavHostController. Each builder wraps popBackStack as the
 * back action and openVideo as the video-click action. Both are remembered per controller, so
 * recompositions hand the screen the same lambda instances. The channel and playlist builders also
 * read their URL from the entry's typed route.
 */
package com.talratia.jalriro.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.talratia.jalriro.core.navigation.ChannelRoute
import com.talratia.jalriro.core.navigation.LocalPlaylistRoute
import com.talratia.jalriro.core.navigation.PlaylistRoute
import com.talratia.jalriro.feature.video.ListPageScreen
import com.talratia.jalriro.feature.video.SavedVideosScreen
import com.talratia.jalriro.feature.video.SubscriptionsScreen
import com.talratia.jalriro.feature.video.WatchHistoryScreen

@Composable
private fun channelScreen(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // toRoute decodes the entry's arguments into a ChannelRoute, so this builder must only be
    // registered for that route type.
    val route = entry.toRoute<ChannelRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onVideoClick = remember(nav) { nav::openVideo }
    // Passing true marks this as a channel listing; the playlist builder below passes false to the
    // same screen.
    ListPageScreen(route.url, true, onBack, onVideoClick)
}

@Composable
private fun playlistScreen(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<PlaylistRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onVideoClick = remember(nav) { nav::openVideo }
    ListPageScreen(route.url, false, onBack, onVideoClick)
}

/**
 * Pushes a channel page onto the back stack, so its back action returns here through popBackStack.
 */
private fun openChannel(nav: NavHostController, url: String) = nav.navigate(ChannelRoute(url))

@Composable
private fun subscriptionsScreen(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onVideoClick = remember(nav) { nav::openVideo }
    // The channel-open lambda is keyed on nav like the other callbacks, so it is rebuilt only when
    // the controller changes.
    SubscriptionsScreen(onBack, onVideoClick, remember(nav) { { url: String -> openChannel(nav, url) } })
}

@Composable
private fun savedVideosScreen(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onVideoClick = remember(nav) { nav::openVideo }
    SavedVideosScreen(onBack, onVideoClick)
}

@Composable
private fun watchHistoryScreen(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onVideoClick = remember(nav) { nav::openVideo }
    WatchHistoryScreen(onBack, onVideoClick)
}

/**
 * Pushes a LocalPlaylistRoute, which is keyed by a numeric id rather than the URL that
 * PlaylistRoute carries.
 */
private fun openPlaylist(nav: NavHostController, id: Long) = nav.navigate(LocalPlaylistRoute(id))
