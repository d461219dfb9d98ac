/*
 * Shell builds the main window layout from the current navigation destination. It finds the
 * selected tab by checking the destination's hierarchy, then shows either a side rail (wide
 * widths) or a bottom bar, with the nav host content stacked above the mini player in both
 * layouts. Tab clicks go through selectTab so each tab keeps its own saved back stack. Messages
 * from DesktopToasts are collected into a snackbar host for as long as Shell stays composed, and
 * download sheet callbacks route opened tasks to the music or video screen.
 */
package com.talratia.jalriro.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.downloadsheet.DownloadSheetHost
import com.talratia.jalriro.core.navigation.*
import com.talratia.jalriro.core.ui.DesktopToasts
import com.talratia.jalriro.core.ui.QtNavItem
import com.talratia.jalriro.core.ui.QtNavRail
import com.talratia.jalriro.core.ui.WidthClass
import com.talratia.jalriro.core.ui.isWide
import com.talratia.jalriro.core.ui.rememberToaster
import com.talratia.jalriro.desktop.player.DesktopMusic
import com.talratia.jalriro.desktop.player.DesktopPlayer
import kotlinx.coroutines.flow.collectLatest
import org.koin.compose.koinInject

// The tab list and the Shell composable that lays out the navigation rail,
// the content area, the mini player, the snackbar host and the download sheet.
private val tabs: List<Pair<Any, QtNavItem>> = listOf(
    Home to QtNavItem(Icons.Outlined.Home, Icons.Filled.Home, "Home"),
    VideoList to QtNavItem(Icons.Outlined.VideoLibrary, Icons.Filled.VideoLibrary, "Videos"),
    MusicList to QtNavItem(Icons.Outlined.MusicNote, Icons.Filled.MusicNote, "Music"),
    DownloadTools to QtNavItem(Icons.Outlined.Download, Icons.Filled.Download, "Download"),
    SettingsTab to QtNavItem(Icons.Outlined.Settings, Icons.Filled.Settings, "Settings"),
)

@Composable
private fun Shell(nav: NavHostController, widthClass: WidthClass) {
    val media = koinInject<MediaRepository>()
    val sheet = koinInject<DownloadSheetController>()
    val player = koinInject<DesktopPlayer>()
    val uri = LocalUriHandler.current
    val toast = rememberToaster()
    val music = koinInject<DesktopMusic>()
    val backStack by nav.currentBackStackEntryAsState()
    val dest = backStack?.destination
    // The index is that of the first tab whose route class appears anywhere in the destination's
    // hierarchy, so screens nested under a tab still select it. It is -1 when no tab matches or
    // when the back stack has no entry yet.
    val selected = tabs.indexOfFirst { (route, _) ->
        dest?.hierarchy?.any { it.hasRoute(route::class) } == true
    }
    // Off-tab screens hide the bottom bar, and they keep the rail collapsed and without its
    // header.
    val onTab = selected >= 0

    // Out-of-range indexes return without navigating. Popping to the start destination with
    // saveState, plus restoreState, means going Home to Videos and back to Home brings back Home's
    // earlier stack instead of a fresh one. launchSingleTop stops a repeat click from stacking a
    // second copy of the same tab.
    fun selectTab(i: Int) {
        val target = tabs.getOrNull(i)?.first ?: return
        nav.navigate(target) {
            popUpTo(nav.graph.startDestinationId) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    val snackbar = remember { SnackbarHostState() }
    // Unit as the key runs the collector once for the life of this composition. collectLatest
    // cancels a showSnackbar call that is still waiting when a newer message arrives, so the
    // newest toast replaces the current one.
    LaunchedEffect(Unit) { DesktopToasts.messages.collectLatest { snackbar.showSnackbar(it) } }

    // The nav host is wrapped in a lambda so the same call can be placed in either layout with
    // that layout's modifier. Only the active branch composes it.
    val content: @Composable (Modifier) -> Unit = { m ->
        JalriRoNavHost(nav, media, toast, uri, DesktopSound(music), sheet.observe(), m)
    }
    val playing by player.state.collectAsState()
    // This is true when the destination or any of its parents is PlayerRoute or VideoRoute. It is
    // passed to the mini player along with a callback that opens the player screen.
    val onPlayerPage = dest?.hierarchy?.any {
        it.hasRoute(PlayerRoute::class) || it.hasRoute(VideoRoute::class)
    } == true
    val mini: @Composable () -> Unit = { DesktopMiniPlayer(player, onPlayerPage, { nav.navigatePlayer() }, playing) }

    Box(Modifier.fillMaxSize()) {
        if (isWide(widthClass)) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start) {
                QtNavRail(
                    tabs = tabs.map { it.second },
                    selected = maxOf(selected, 0),
                    onSelect = ::selectTab,
                    extended = widthClass == WidthClass.EXPANDED && onTab,
                    header = { if (widthClass == WidthClass.EXPANDED && onTab) {
                        Column(Modifier.padding(horizontal = 16.dp)) {
                            Text("JalriRo", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(6.dp).clip(CircleShape).background(MusicLightGreen))
                                androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
                                Text("Ready", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    } },
                )
                // Inside the Row, weight gives this column all the width the rail leaves. Inside
                // the column, the content's weight gives it the height left above the mini player.
                Column(Modifier.weight(1f)) {
                    content(Modifier.weight(1f).fillMaxWidth())
                    mini()
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                content(Modifier.weight(1f).fillMaxWidth())
                mini()
                if (onTab) BottomBar(selected, ::selectTab)
            }
        }
        // Toasts float above the bottom bar and the mini player.
        SnackbarHost(
            snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp),
            { Snackbar(it) },
        )
    }
    // DownloadSheetHost sits outside the Box, after the layout. Tasks whose contentKind name is
    // MUSIC open the music player and all other kinds open the video screen. Both use
    // storedMediaId and fall back to mediaId when it is null.
    DownloadSheetHost(
        onAddToPlaylist = { id -> nav.navigate(PlaylistSelector(null, id)) },
        onBatchToPlaylist = { ids -> nav.navigate(PlaylistSelector(null, ids)) },
        onOpenTask = { task ->
            if (task.contentKind.name == "MUSIC") nav.navigate(MusicPlayer(task.storedMediaId ?: task.mediaId))
            else nav.navigate(Video(task.storedMediaId ?: task.mediaId))
        },
    )
    NDownloaderModals()
}

/**
 * BottomBar draws one item per tab in list order. Only the item whose index equals selected gets
 * the filled icon. Shell shows the bar only on tab screens, so selected is never -1 here.
 */
@Composable
private fun BottomBar(selected: Int, onSelect: (Int) -> Unit) {
    NavigationBar {
        tabs.forEachIndexed { i, (_, item) ->
            NavigationBarItem(
                selected = i == selected,
                onClick = { onSelect(i) },
                icon = { Icon(if (i == selected) item.iconSelected else item.icon, item.label) },
                label = { Text(item.label) },
            )
        }
    }
}
