/*
 * Hosts the desktop window's root content and decides where a link or media item should go.
 * openUrl, downloadUrl and openItem normalize or classify their input through Urls and
 * MediaRepository.linkKind. Based on that, they either push a route onto the shared
 * NavHostController or open the DownloadSheetController. DesktopAppContent creates the controller,
 * stores it on the ShellState, and starts appEffect once with the injected services. It then draws
 * the adaptive Shell under a width class taken from the window size.
 */
package com.talratia.jalriro.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.designsystem.LocalQtExtras
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.AppSettings
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.navigation.BrowserRoute
import com.talratia.jalriro.core.navigation.ChannelRoute
import com.talratia.jalriro.core.navigation.HomeTabs
import com.talratia.jalriro.core.navigation.PlaylistRoute
import com.talratia.jalriro.core.navigation.VideoRoute
import com.talratia.jalriro.core.ui.LocalWidthClass
import com.talratia.jalriro.core.ui.QtNavItem
import com.talratia.jalriro.core.ui.WidthClass
import com.talratia.jalriro.desktop.player.DesktopPlayback
import org.koin.compose.koinInject

/** Routes paired with their navigation items, indexed by tab position. */
private val tabs = emptyList<Pair<Any, QtNavItem>>()

private fun appSettings(settings: State<AppSettings>): AppSettings = settings.value

private fun backStackEntryOf(backStack: State<NavBackStackEntry?>): NavBackStackEntry? = backStack.value

private fun selectTab(nav: NavHostController, i: Int) {
    nav.navigate(tabs[i].first) { selectTabOptions(nav, this) }
}

/**
 * The URL is normalized first, so BrowserRoute gets the same form that openUrl would produce.
 */
private fun openInBrowser(nav: NavHostController, url: String) {
    nav.navigate(BrowserRoute(Urls.normalize(url)))
}

fun openUrl(media: MediaRepository, nav: NavHostController, sheet: DownloadSheetController, raw: String) {
    if (raw == "jalriro://youtube") {
        HomeTabs.show(1)
        selectTab(nav, 0)
        return
    }
    val url = Urls.normalize(raw)
    when (media.linkKind(url)) {
        ItemKind.VIDEO -> nav.navigate(VideoRoute(url))
        ItemKind.PLAYLIST -> nav.navigate(PlaylistRoute(url))
        ItemKind.CHANNEL -> nav.navigate(ChannelRoute(url))
        null -> if (Urls.isMediaFile(url)) {
            sheet.open(url)
        } else {
            nav.navigate(BrowserRoute(url, Urls.namesOneMedia(url)))
        }
    }
}

/**
 * Unlike openUrl, this prefers the download sheet. Only a video also navigates to its page. An
 * unrecognized link that is not media falls back to the browser.
 */
fun downloadUrl(media: MediaRepository, nav: NavHostController, sheet: DownloadSheetController, raw: String) {
    val url = Urls.normalize(raw)
    val known = media.linkKind(url)
    when {
        known == ItemKind.VIDEO -> {
            // Navigation happens before the sheet opens for the same url.
            nav.navigate(VideoRoute(url))
            sheet.open(url)
        }
        // Playlists and channels open the sheet without any navigation.
        known != null -> sheet.open(url)
        Urls.namesOneMedia(url) || Urls.isMediaFile(url) -> sheet.open(url)
        else -> nav.navigate(BrowserRoute(url))
    }
}

/**
 * The item's url is used as is, with no normalization. Each kind maps to the same route type that
 * openUrl uses.
 */
fun openItem(nav: NavHostController, item: MediaItem) {
    when (item.kind) {
        // A blank title is passed as null. The title and thumbnail go along with the url.
        ItemKind.VIDEO -> nav.navigate(VideoRoute(item.url, item.title.ifBlank { null }, item.thumbnail))
        ItemKind.PLAYLIST -> nav.navigate(PlaylistRoute(item.url))
        ItemKind.CHANNEL -> nav.navigate(ChannelRoute(item.url))
    }
}

private fun playbackOf(playing: State<DesktopPlayback?>): DesktopPlayback? = playing.value

private fun miniPlaybackOf(s: State<DesktopPlayback?>): DesktopPlayback? = s.value

/**
 * Root content of the desktop window: creates the navigation controller, hands it to [shell],
 * injects the shared services and lays out the adaptive shell over a tinted background.
 */
@Composable
private fun DesktopAppContent(shell: ShellState) {
    // rememberNavController keeps one controller across recompositions, so shell.nav is always
    // reassigned the same instance.
    val nav = rememberNavController().also { shell.nav = it }
    val sheet = koinInject<DownloadSheetController>()
    val media = koinInject<MediaRepository>()
    val manager = koinInject<DownloadManager>()

    // With the Unit key, appEffect starts once when this content enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) { appEffect(nav = nav, sheet = sheet, media = media, manager = manager) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // A faint brand tint behind everything.
        val ex = LocalQtExtras.current
        // The dark theme uses stronger alphas (0.16 and 0.08 instead of 0.10 and 0.05). The
        // gradient fades to transparent at its outer edge.
        val hue = listOf(
            ex.brandStart.copy(alpha = if (ex.isDark) 0.16f else 0.10f),
            ex.brandEnd.copy(alpha = if (ex.isDark) 0.08f else 0.05f),
            Color.Transparent,
        )
        Box(
            Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    colors = hue,
                    radius = 1100f,
                ),
            ),
        )

        // maxWidth comes from BoxWithConstraints, so the width class is recomputed when the window
        // is resized. It is both provided through LocalWidthClass and passed to Shell directly.
        val widthClass = WidthClass.of(maxWidth)
        CompositionLocalProvider(LocalWidthClass provides widthClass) {
            Shell(nav = nav, widthClass = widthClass)
        }
    }
}
