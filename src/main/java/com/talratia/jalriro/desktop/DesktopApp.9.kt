/*
 * Builds the desktop shell's content area and the callbacks its screens use to move around.
 * `ShellNavHost` hosts every destination registered by `shellGraph`. The callback factories each
 * capture the `NavHostController` and return plain lambdas, so screens can navigate without
 * holding the controller. `tabNavOptions` is applied inside a `navigate` block whenever the user
 * switches tabs.
 */
package com.talratia.jalriro.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.designsystem.QtTransitions
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.DownloadTask
import com.talratia.jalriro.core.navigation.BrowserRoute
import com.talratia.jalriro.core.navigation.HomeRoute
import com.talratia.jalriro.core.navigation.PlayerRoute
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.WidthClass
import com.talratia.jalriro.desktop.player.DesktopMusic
import com.talratia.jalriro.desktop.player.DesktopPlayer

// Navigation host for the shell's content area, starting at Home with the shared push/pop transitions.
@Composable
private fun ShellNavHost(
    nav: NavHostController,
    media: MediaRepository,
    sheet: DownloadSheetController,
    music: DesktopMusic,
    uri: UriHandler,
    toast: Toaster,
    modifier: Modifier,
) {
    NavHost(
        navController = nav,
        startDestination = HomeRoute,
        modifier = modifier,
        enterTransition = QtTransitions.push,
        exitTransition = QtTransitions.pushExit,
        popEnterTransition = QtTransitions.popEnter,
        popExitTransition = QtTransitions.popExit,
    ) {
        // `shellGraph` receives the same dependencies passed to this host, so every destination
        // shares one repository, sheet controller, music player and toaster.
        shellGraph(nav, media, sheet, music, uri, toast)
    }
}

// Mini player, shown while something is playing and the Player page is not open.
@Composable
private fun ShellMiniPlayer(
    onPlayerPage: Boolean,
    player: DesktopPlayer,
    nav: NavHostController,
    playing: State<DesktopPlayback>,
) {
    // Reading `playing.value` here recomposes this block whenever playback starts or stops, and
    // the page check keeps two sets of controls from showing at once.
    if (playing.value.active && !onPlayerPage) {
        // With `launchSingleTop`, repeated clicks while Player is already on top do not stack
        // extra Player entries.
        MiniPlayer(player, { nav.navigate(PlayerRoute) { launchSingleTop = true } })
    }
}

// Rail header: the logo is expanded only on wide windows while a tab is selected.
@Composable
private fun ColumnScope.ShellRailHeader(widthClass: WidthClass, onTab: Boolean) {
    // For example, an expanded window on a tab gives true, while a compact window or a page pushed
    // over a tab gives false.
    RailLogo(widthClass == WidthClass.EXPANDED && onTab)
}

private fun onOpenLink(nav: NavHostController): (String) -> Unit = { openInBrowser(nav, it) }

/**
 * The text is normalized before it becomes the route's URL.
 */
private fun onOpenBrowser(nav: NavHostController): (String) -> Unit = {
    nav.navigate(BrowserRoute(Urls.normalize(it), true))
}

// A queued download switches to the Downloads tab.
private fun onDownloadQueued(nav: NavHostController): (DownloadTask) -> Unit = { selectTab(nav, 1) }

// Tab switch: pop back to the graph's start destination, keeping and restoring each tab's state.
private fun NavOptionsBuilder.tabNavOptions(nav: NavHostController) {
    // Popping to the start destination stops the back stack growing on every tab switch, and
    // `saveState` keeps the popped entries' state.
    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
    // Reselecting the current tab reuses its entry instead of adding a copy.
    launchSingleTop = true
    // This restores the state saved by `saveState`, so a tab reopens where the user left it.
    restoreState = true
}
