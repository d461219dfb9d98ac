/*
 * Another version of the shell's tabs: Home, Videos, Music, Download and Settings routes drawn in
 * a Material bottom navigation bar. Its Shell(nav, widthClass) now stands in DesktopApp.kt,
 * joined to the current tabs; the routes named here don't exist in this version.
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

// The tab list and bottom bar of another version of the shell (its Shell now stands in
// DesktopApp.kt, joined to the current tabs).
private val tabs: List<Pair<Any, QtNavItem>> = listOf(
    Home to QtNavItem(Icons.Outlined.Home, Icons.Filled.Home, "Home"),
    VideoList to QtNavItem(Icons.Outlined.VideoLibrary, Icons.Filled.VideoLibrary, "Videos"),
    MusicList to QtNavItem(Icons.Outlined.MusicNote, Icons.Filled.MusicNote, "Music"),
    DownloadTools to QtNavItem(Icons.Outlined.Download, Icons.Filled.Download, "Download"),
    SettingsTab to QtNavItem(Icons.Outlined.Settings, Icons.Filled.Settings, "Settings"),
)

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
