/*
 * Builds the desktop shell's home destination by handing HomeScreen a HomeActions bundle. Each
 * callback either navigates straight to a typed route object on the NavHostController or passes
 * the work to a shell helper, together with the music player, URI handler, toaster or animation
 * scope. A user action in HomeScreen runs one of these lambdas. The only state kept here is the
 * two remembered download callbacks.
 */
package com.talratia.jalriro.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.navigation.BrowseRoute
import com.talratia.jalriro.core.navigation.BulkRoute
import com.talratia.jalriro.core.navigation.SitesRoute
import com.talratia.jalriro.core.navigation.SubscriptionsRoute
import com.talratia.jalriro.core.navigation.WatchHistoryRoute
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.desktop.player.DesktopMusic
import com.talratia.jalriro.feature.home.HomeActions
import com.talratia.jalriro.feature.home.HomeScreen

/**
 * Content of the shell's home destination: wires the home screen's actions to navigation
 * and to the shell's helper functions.
 */
@Composable
private fun ShellEntryContent(
    nav: NavHostController,
    mediaRepository: MediaRepository,
    downloadSheet: DownloadSheetController,
    music: DesktopMusic,
    uriHandler: UriHandler,
    toaster: Toaster,
    animatedContentScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // Most callbacks are new lambdas on every recomposition and capture the current parameters.
    // Opening downloads passes isMusic = false to BrowseRoute, and the bulk route is built with
    // its default arguments.
    HomeScreen(
        HomeActions(
            onOpenDetail = { url -> shellLambda0(nav, url) },
            onDownloadAudio = remember(nav, mediaRepository, downloadSheet) {
                // remember caches the callback that quickDownloader returns, so the same instance
                // survives recomposition. It is rebuilt only when nav, mediaRepository or
                // downloadSheet changes, and audio = true selects the audio variant.
                mediaRepository.quickDownloader(nav, downloadSheet, audio = true)
            },
            onDownloadVideo = remember(mediaRepository, nav, downloadSheet) {
                // Cached the same way as the audio callback but with audio = false. The different
                // key order has no effect, because remember compares each key on its own.
                mediaRepository.quickDownloader(nav, downloadSheet, audio = false)
            },
            onOpenDownloads = { nav.navigate(BrowseRoute(isMusic = false)) },
            onOpenWatchHistory = { nav.navigate(WatchHistoryRoute) },
            onPlaySong = { songs, i -> shellLambda5(music, nav, songs, i) },
            onOpenSongDetail = { url -> shellLambda6(nav, url) },
            onOpenInBrowser = { name -> shellLambda7(toaster, animatedContentScope, uriHandler, name) },
            onOpenSitePassword = { nav.navigate(SitesRoute) },
            onNewDownload = { shellSelectTab(nav, 1) },
            onOpenBulk = { nav.navigate(BulkRoute()) },
            onOpenSubscriptions = { nav.navigate(SubscriptionsRoute) },
            onOpenHistory = { isMusic -> shellLambda12(nav, isMusic) },
            onOpenFolder = { id -> shellLambda13(nav, id) },
        ),
    )
}
