/*
 * Private helpers that drive the desktop app's navigation. Each helper pushes a typed route onto
 * the NavHostController, and two of them also act first: one starts playback before showing the
 * player, and one opens a platform page before showing a hint.
 */
package com.talratia.jalriro.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavHostController
import com.talratia.jalriro.core.common.Platform
import com.talratia.jalriro.core.navigation.ChannelRoute
import com.talratia.jalriro.core.navigation.LocalPlaylistRoute
import com.talratia.jalriro.core.navigation.LocalPlaylistsRoute
import com.talratia.jalriro.core.navigation.PlayerRoute
import com.talratia.jalriro.core.navigation.SearchRoute
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.desktop.player.DesktopMusic

private fun NavHostController.navigateToSearch(query: String) = navigate(SearchRoute(query))

private fun playAndOpenPlayer(m: DesktopMusic, nav: NavHostController, songs: List<MusicSong>, index: Int) {
    // Playback starts before navigating, so the player screen opens on the chosen song.
    // launchSingleTop keeps a second player screen off the stack when one is already on top.
    m.play(songs, index); nav.navigate(PlayerRoute) { launchSingleTop = true }
}

private fun NavHostController.navigateToChannel(channelId: String) = navigate(ChannelRoute(channelId))

// Opens the platform's home page when one is known, then tells the user how to continue.
private fun openPlatformHome(toast: Toaster, scope: AnimatedContentScope, uri: UriHandler, name: String) {
    // Matches by title; no match gives null and skips the open step.
    val p = Platform.entries.firstOrNull { it.title == name }
    // A blank home is skipped, and runCatching swallows openUri failures so the toast below still
    // runs.
    p?.home?.takeIf { it.isNotBlank() }?.let { with(scope) { runCatching { uri.openUri(it) } } }
    // Always shown, even when no page opened.
    toast.show("Copy a video's link in your browser, then paste it here", true)
}

private fun NavHostController.navigateToLocalPlaylists(isMusic: Boolean) = navigate(LocalPlaylistsRoute(isMusic))

private fun NavHostController.navigateToLocalPlaylist(id: Long) = navigate(LocalPlaylistRoute(id))
