/*
 * Builds the themed desktop root: it observes the Koin-provided settings flow as Compose state and
 * maps the theme mode to a dark flag. That flag, the accent and the AMOLED option configure
 * JalriRoTheme, which wraps the shell content, so any settings change recomposes the themed
 * tree. The rest of the file is the shell inside it: the content with its navigation controller,
 * the rail or bottom bar with the three tabs (Download, Library, Settings), the mini player, the
 * navigation graph and the helpers that route links, items and tabs.
 */
package com.talratia.jalriro.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.talratia.jalriro.core.common.Platform
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.designsystem.JalriRoTheme
import com.talratia.jalriro.core.designsystem.LocalQtExtras
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.QtTransitions
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.liquidGlass
import com.talratia.jalriro.core.designsystem.localQtExtras
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.downloadsheet.DownloadSheetHost
import com.talratia.jalriro.core.model.AppSettings
import com.talratia.jalriro.core.model.DownloadTask
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Site
import com.talratia.jalriro.core.model.ThemeMode
import com.talratia.jalriro.core.navigation.BrowserRoute
import com.talratia.jalriro.core.navigation.BulkRoute
import com.talratia.jalriro.core.navigation.ChannelRoute
import com.talratia.jalriro.core.navigation.DownloadingRoute
import com.talratia.jalriro.core.navigation.HomeRoute
import com.talratia.jalriro.core.navigation.HomeTabs
import com.talratia.jalriro.core.navigation.LibraryRoute
import com.talratia.jalriro.core.navigation.LocalPlaylistRoute
import com.talratia.jalriro.core.navigation.LocalPlaylistsRoute
import com.talratia.jalriro.core.navigation.PlayerRoute
import com.talratia.jalriro.core.navigation.PlaylistRoute
import com.talratia.jalriro.core.navigation.SearchResultsRoute
import com.talratia.jalriro.core.navigation.SearchRoute
import com.talratia.jalriro.core.navigation.SettingsRoute
import com.talratia.jalriro.core.navigation.SitesRoute
import com.talratia.jalriro.core.navigation.SubscriptionsRoute
import com.talratia.jalriro.core.navigation.VideoRoute
import com.talratia.jalriro.core.navigation.WatchHistoryRoute
import com.talratia.jalriro.core.ui.DesktopToasts
import com.talratia.jalriro.core.ui.LocalWidthClass
import com.talratia.jalriro.core.ui.QtNavItem
import com.talratia.jalriro.core.ui.QtNavRail
import com.talratia.jalriro.core.ui.Thumbnail
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.WidthClass
import com.talratia.jalriro.core.ui.isWide
import com.talratia.jalriro.core.ui.rememberToaster
import com.talratia.jalriro.desktop.player.DesktopMusic
import com.talratia.jalriro.desktop.player.DesktopPlayback
import com.talratia.jalriro.desktop.player.DesktopPlayer
import com.talratia.jalriro.desktop.player.LineProgress
import com.talratia.jalriro.desktop.screens.DesktopBrowserScreen
import com.talratia.jalriro.feature.search.SearchResultsScreen
import com.talratia.jalriro.feature.search.SearchScreen
import com.talratia.jalriro.desktop.screens.DesktopPlayerScreen
import com.talratia.jalriro.desktop.screens.VideoPage
import com.talratia.jalriro.desktop.screens.DownloadsScreen
import com.talratia.jalriro.desktop.screens.SettingsScreen
import com.talratia.jalriro.desktop.screens.SitesPage
import com.talratia.jalriro.feature.home.HomeActions
import com.talratia.jalriro.feature.home.HomeScreen
import kotlinx.coroutines.flow.collectLatest
import org.koin.compose.koinInject
import com.talratia.jalriro.core.navigation.BulkJobRoute
import com.talratia.jalriro.feature.home.BulkJobScreen
import com.talratia.jalriro.feature.home.BulkScreen
import com.talratia.jalriro.core.model.LocalPlaylist
import com.talratia.jalriro.core.navigation.VideoQueue
import com.talratia.jalriro.feature.video.LocalPlaylistScreen
import com.talratia.jalriro.feature.video.LocalPlaylistsScreen
import com.talratia.jalriro.feature.video.ListPageScreen
import com.talratia.jalriro.feature.video.SavedVideosScreen
import com.talratia.jalriro.feature.video.SubscriptionsScreen
import com.talratia.jalriro.feature.video.WatchHistoryScreen
import com.talratia.jalriro.core.navigation.SavedVideosRoute

/** Top-level routes paired with their nav entries. */
private val tabs = listOf<Pair<Any, QtNavItem>>(
    HomeRoute to QtNavItem("Download", QtIcons.home, QtIcons.homeFilled),
    LibraryRoute to QtNavItem("Library", QtIcons.library, QtIcons.libraryFilled),
    SettingsRoute to QtNavItem("Settings", QtIcons.settings, QtIcons.settingsFilled),
)

/**
 * Root desktop content: reads the app settings and applies the theme around the shell.
 */
@Composable
fun DesktopApp(shell: ShellState) {
    val settingsRepo: SettingsRepository = koinInject()
    // Until the flow emits, AppSettings() defaults apply, so the first frame uses default theming.
    val settings by settingsRepo.settings.collectAsState(initial = AppSettings())
    val darkTheme = when (settings.themeMode) {
        // SYSTEM follows the operating system's dark setting.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    JalriRoTheme(
        darkTheme = darkTheme,
        accent = settings.accent,
        amoled = settings.amoled,
    ) {
        // Only content drawn inside this lambda receives the theme.
        DesktopAppContent(shell)
    }
}

/*
 * Draws the rail's brand mark as a white rounded plate around the bundled image, with a
 * brand-tinted shadow and gradient border, and adds a brush-painted title only when expanded; the
 * shadow is applied before the clip so it is not cut off by the rounded shape.
 */

// Logo of the navigation rail, with the app title next to it when the rail is expanded.
@Composable
private fun RailLogo(expanded: Boolean) {
    // ex supplies brandStart for the shadow and border tint and the brand brush for the title, so
    // both follow the theme extras of the enclosing composition.
    val ex = localQtExtras.current
    // The 6 dp start inset applies only when expanded, so in the collapsed rail the 42 dp plate
    // sits flush at the row start.
    Row(
        modifier = Modifier.padding(start = if (expanded) 6.dp else 0.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Brand plate
        Box(
            modifier = Modifier
                .size(42.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(13.dp),
                    ambientColor = ex.brandStart,
                    spotColor = ex.brandStart,
                )
                .clip(RoundedCornerShape(13.dp))
                .background(Color.White)
                .border(1.dp, Brush.verticalGradient(listOf(Color.White, ex.brandStart.copy(alpha = .5f))), RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The 38 dp image leaves a 2 dp white ring per side inside the 42 dp plate, and its 11
            // dp corners match the plate's 13 dp corners inset by that ring.
            Image(
                painter = painterResource("jalriro.png"),
                contentDescription = "N Downloader",
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)),
            )
        }
        if (expanded) {
            Column(
                modifier = Modifier.padding(start = 11.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The style copy sets a brush, so the title is painted with the brand gradient
                // rather than a solid color.
                Text(
                    "N Downloader",
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium.copy(brush = ex.brand),
                )
            }
        }
    }
}

/*
 * Draws the desktop app's bottom tab bar: it walks the shared tabs list, renders one
 * icon-and-label column per entry, and hands the tapped index back through onSelect, so the caller
 * owns the selection and passes it in again as selected.
 */

// ─────────────────────── Bottom navigation (liquid-glass pill) ───────────────────────

// Liquid-glass pill, no indicator dot. Each tab lifts on press and reports its index.
@Composable
private fun BottomBar(selected: Int, onSelect: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The padding before liquidGlass spaces the glass shape from the screen edges, while the
    // padding after it sits inside the glass, around the tabs.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp).liquidGlass(24.dp, highlight = true).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the second part of each pair is used, and the position i identifies the tab, so
        // reordering tabs changes which index selects it.
        tabs.forEachIndexed { i, (_, item) ->
            val on = i == selected
            // Clipping precedes pressable, so whatever pressable draws stays within the 16 dp
            // rounded shape.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .pressable(onClick = { onSelect(i) })
                    .padding(horizontal = 18.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // contentDescription is null because the label below already names the tab.
                Icon(
                    imageVector = if (on) item.selectedIcon else item.icon, contentDescription = null,
                    tint = if (on) cs.primary else cs.onSurfaceVariant,
                )
                Text(item.label, color = if (on) cs.onSurface else cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/*
 * Shows a compact playback bar that reads everything from the player's state flow and redraws
 * whenever it emits. A thin progress line sits above a tappable row. Tapping the row calls onOpen,
 * and the two buttons pass control back to the player through togglePlay and stop.
 */

// Compact playback bar: progress line, artwork, title, subtitle and controls.
@Composable
private fun MiniPlayer(player: DesktopPlayer, onOpen: () -> Unit) {
    // collectAsState re-runs this composable on each emission, so every element below reads one
    // consistent snapshot, s.
    val s by player.state.collectAsState()
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .liquidGlass(20.dp, border = true)
    ) {
        Column {
            // Progress is position divided by duration, for example 30000 of 120000 ms gives 0.25.
            // A zero duration shows an empty line rather than dividing by zero.
            LineProgress(if (s.durationMs > 0) s.positionMs.toFloat() / s.durationMs else 0f, Modifier.fillMaxWidth())
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .pressable(pressedScale = 0.99f, onClick = onOpen)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Thumbnail(s.artwork, Modifier.size(76.dp, 44.dp), 10)   // wide, not square
                // weight(1f) gives the text whatever width the thumbnail and buttons leave, so
                // long titles are cut off with an ellipsis instead of pushing the buttons out.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(s.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank subtitle is left out entirely, leaving the title alone in the
                    // column.
                    if (s.subtitle.isNotBlank()) {
                        Text(s.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                }
                // The icon and its label both follow s.playing, so they change only when the state
                // flow emits a new playing value.
                QtIconButton(
                    icon = if (s.playing) QtIcons.pause else QtIcons.play,
                    contentDescription = if (s.playing) "Pause" else "Play",
                    onClick = player::togglePlay,
                )
                QtIconButton(QtIcons.close, "Close", player::stop, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/*
 * Hosts the desktop window's root content and decides where a link or media item should go.
 * openUrl, downloadUrl and openItem normalize or classify their input through Urls and
 * MediaRepository.linkKind. Based on that, they either push a route onto the shared
 * NavHostController or open the DownloadSheetController. DesktopAppContent creates the controller,
 * stores it on the ShellState, and starts appEffect once with the injected services. It then draws
 * the adaptive Shell under a width class taken from the window size.
 */

private fun appSettings(settings: State<AppSettings>): AppSettings = settings.value

private fun backStackEntryOf(backStack: State<NavBackStackEntry?>): NavBackStackEntry? = backStack.value

private fun selectTab(nav: NavHostController, i: Int) {
    nav.navigate(tabs[i].first) { tabNavOptions(nav) }
}

/** Home's YouTube tab. Switching to Home restores its saved stack (the Sites page on it), so it is popped back to Home itself. */
private fun showYouTubeTab(nav: NavHostController) {
    HomeTabs.show(HomeTabs.YOUTUBE)
    selectTab(nav, 0)
    nav.popBackStack(HomeRoute, inclusive = false)
}

/**
 * The URL is normalized first, so BrowserRoute gets the same form that openUrl would produce.
 */
private fun openInBrowser(nav: NavHostController, url: String) {
    nav.navigate(BrowserRoute(Urls.normalize(url)))
}

fun openUrl(media: MediaRepository, nav: NavHostController, sheet: DownloadSheetController, raw: String) {
    if (raw == "jalriro://youtube") {
        showYouTubeTab(nav)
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

/**
 * Runs once when the shell content enters composition: starts the download engine, which puts
 * interrupted downloads back in the queue, then follows QT_START.
 */
private suspend fun appEffect(
    nav: NavHostController,
    sheet: DownloadSheetController,
    media: MediaRepository,
    manager: DownloadManager,
) {
    manager.start()
    startRouting(nav, sheet, media, manager)
}

/*
 * Builds the desktop shell's home destination by handing HomeScreen a HomeActions bundle. Each
 * callback either navigates straight to a typed route object on the NavHostController or passes
 * the work to a shell helper, together with the music player, URI handler, toaster or animation
 * scope. A user action in HomeScreen runs one of these lambdas. The only state kept here is the
 * two remembered download callbacks.
 */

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
    // The bulk route is built with its default arguments.
    HomeScreen(
        HomeActions(
            openSearch = { query -> nav.navigateToSearch(query) },
            openUrl = remember(nav, mediaRepository, downloadSheet) {
                // remember caches the reference, so the same instance survives recomposition. It
                // is rebuilt only when nav, mediaRepository or downloadSheet changes.
                OpenUrlRef1(mediaRepository, nav, downloadSheet)
            },
            downloadUrl = remember(mediaRepository, nav, downloadSheet) {
                // Cached the same way as openUrl. The different key order has no effect, because
                // remember compares each key on its own.
                DownloadUrlRef1(mediaRepository, nav, downloadSheet)
            },
            openItem = OpenItemRef1(nav),
            openWatchHistory = { nav.navigate(WatchHistoryRoute) },
            playMusic = { songs, i -> playAndOpenPlayer(music, nav, songs, i) },
            openChannel = { url -> nav.navigateToChannel(url) },
            openHowTo = { name -> openPlatformHome(toaster, animatedContentScope, uriHandler, name) },
            openSites = { nav.navigate(SitesRoute) },
            openLibrary = { shellSelectTab(nav, 1) },
            openBulk = { nav.navigate(BulkRoute()) },
            openSubscriptions = { nav.navigate(SubscriptionsRoute) },
            openPlaylists = { isMusic -> nav.navigateToLocalPlaylists(isMusic) },
            openLocalPlaylist = { id -> nav.navigateToLocalPlaylist(id) },
        ),
    )
}

/*
 * Composable bodies for the shell's downloads, player, bulk and bulk job destinations, each
 * turning a back stack entry into a screen wired to the NavHostController. Every callback is
 * wrapped in remember, keyed on the objects it captures, so the same lambda survives recomposition
 * and is rebuilt only when one of those objects changes. The bulk destinations read their
 * arguments from the entry with toRoute. Play actions come from shellPlayAction, given the media
 * repository, controller and download sheet.
 */

// Composable destination entries of the shell's navigation graph for the downloads and
// player screens, and the helpers they share with the bulk entries.
private fun shellSelectTab(nav: NavHostController, tab: Int) = selectTab(nav, tab)

/** A source page opens the way a pasted link does. */
private fun shellPlayAction(media: MediaRepository, nav: NavHostController, sheet: DownloadSheetController): (String) -> Unit =
    OpenUrlRef2(media, nav, sheet)

/** Downloads destination without a back action. */
@Composable
private fun downloadsEntryWithPlayer(
    nav: androidx.navigation.NavHostController,
    media: com.talratia.jalriro.core.data.MediaRepository,
    sheet: com.talratia.jalriro.core.downloadsheet.DownloadSheetController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Keyed on nav alone, since the lambda captures nothing else and just pushes PlayerRoute.
    val openPlayer = remember(nav) { { nav.navigate(PlayerRoute) } }
    DownloadsScreen(
        onPlay = openPlayer,
        onOpenSource = remember(nav, media, sheet) {
            // Whatever shellPlayAction returns is cached for a given media, nav and sheet, and is
            // built again only when one of the three changes.
            shellPlayAction(media, nav, sheet)
        },
    )
}

/**
 * Same wiring as the entry above, plus an onBack that pops the back stack.
 */
@Composable
private fun downloadsEntryWithBack(
    nav: androidx.navigation.NavHostController,
    media: com.talratia.jalriro.core.data.MediaRepository,
    sheet: com.talratia.jalriro.core.downloadsheet.DownloadSheetController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val openPlayer = remember(nav) { { nav.navigate(PlayerRoute) } }
    val playItem = remember(nav, media, sheet) {
        shellPlayAction(media, nav, sheet)
    }
    DownloadsScreen(
        onPlay = openPlayer,
        onOpenSource = playItem,
        onBack = remember(nav) { { nav.popBackStack() } },
    )
}

@Composable
private fun playerEntry(
    nav: androidx.navigation.NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Closing the player pops it off the stack, so the user returns to the destination that opened
    // it.
    val openMini: () -> Unit = remember(nav) { { nav.popBackStack() } }
    DesktopPlayerScreen(onBack = openMini)
}

/*
 * Builds the desktop shell's content area and the callbacks its screens use to move around.
 * `ShellNavHost` hosts every destination registered by `shellGraph`. The callback factories each
 * capture the `NavHostController` and return plain lambdas, so screens can navigate without
 * holding the controller. `tabNavOptions` is applied inside a `navigate` block whenever the user
 * switches tabs.
 */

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

@Composable
private fun sitesDestination(nav: NavHostController, e: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack(); Unit } }
    // The YouTube entry switches to the home tab; any other site opens in the browser destination.
    val onSite: (Site) -> Unit = remember(nav) {
        { site ->
            if (site.url == "jalriro://youtube") showYouTubeTab(nav)
            else openInBrowser(nav, site.url)
        }
    }
    SitesPage(onBack, onSite)
}

@Composable
private fun browserDestination(nav: NavHostController, e: NavBackStackEntry) {
    val route = e.toRoute<BrowserRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack(); Unit } }
    // Only the URL is given, so the other VideoRoute arguments keep their defaults.
    val onOpen: (String) -> Unit = remember(nav) { { nav.navigate(VideoRoute(it)) } }
    val onBulk: (String, List<String>) -> Unit = remember(nav) {
        { pl, links -> nav.navigate(BulkRoute(links.joinToString("\n"), pl)) }
    }
    // The URL and auto-download flag from the route are forwarded to the screen with the
    // callbacks.
    DesktopBrowserScreen(route.url, route.autoDownload, onBack, onOpen, onBulk)
}

/*
 * Registers every route that has a screen. Each destination reads its typed route from the back
 * stack entry and gets the shared repository, sheet controller, music player, URI handler and
 * toaster that the host was given.
 */
private fun NavGraphBuilder.shellGraph(
    nav: NavHostController,
    media: MediaRepository,
    sheet: DownloadSheetController,
    music: DesktopMusic,
    uri: UriHandler,
    toast: Toaster,
) {
    composable<HomeRoute> { ShellEntryContent(nav, media, sheet, music, uri, toast, this, it) }
    composable<LibraryRoute> { downloadsEntryWithPlayer(nav, media, sheet, this, it) }
    composable<DownloadingRoute> { downloadsEntryWithBack(nav, media, sheet, this, it) }
    composable<SettingsRoute> { SettingsScreen() }
    composable<PlayerRoute> { playerEntry(nav, this, it) }
    composable<SitesRoute> { sitesDestination(nav, it) }
    composable<BrowserRoute> { browserDestination(nav, it) }
    composable<VideoRoute> { it.toRoute<VideoRoute>().let { r -> VideoPage(r.url, r.title, r.thumbnail, { nav.popBackStack() }, { i -> openItem(nav, i) }, { u -> nav.navigate(ChannelRoute(u)) }) } }
    composable<SearchRoute> { SearchScreen(it.toRoute<SearchRoute>().initial, { nav.popBackStack() }, { q -> nav.navigate(SearchResultsRoute(q)) { popUpTo<SearchRoute> { inclusive = true } } }, { u -> downloadUrl(media, nav, sheet, u) }) }
    composable<SearchResultsRoute> { it.toRoute<SearchResultsRoute>().query.let { q -> SearchResultsScreen(q, { nav.popBackStack() }, { nav.navigate(SearchRoute(q)) }, { i -> openItem(nav, i) }, { u -> openInBrowser(nav, u) }) } }
    composable<ChannelRoute> { channelScreen(nav, this, it) }
    composable<PlaylistRoute> { playlistScreen(nav, this, it) }
    composable<SubscriptionsRoute> { subscriptionsScreen(nav, this, it) }
    composable<SavedVideosRoute> { savedVideosScreen(nav, this, it) }
    composable<WatchHistoryRoute> { watchHistoryScreen(nav, this, it) }
    composable<LocalPlaylistsRoute> { localPlaylistsDestination(nav, it) }
    composable<LocalPlaylistRoute> { localPlaylistDestination(nav, music, it) }
    composable<BulkRoute> { bulkEntry(nav, this, it) }
    composable<BulkJobRoute> { bulkJobEntry(nav, media, sheet, this, it) }
}

/*
 * Private helpers that drive the desktop app's navigation. Each helper pushes a typed route onto
 * the NavHostController, and two of them also act first: one starts playback before showing the
 * player, and one opens a platform page before showing a hint.
 */

private fun NavHostController.navigateToSearch(query: String) = navigate(SearchRoute(query))

private fun playAndOpenPlayer(m: DesktopMusic, nav: NavHostController, songs: List<MediaItem>, index: Int) {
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

/*
 * Shell builds the main window layout from the current navigation destination. It finds the
 * selected tab by checking the destination's hierarchy, then shows either a side rail (wide
 * widths) or a bottom bar, with the nav host content stacked above the mini player in both
 * layouts. Tab clicks go through selectTab so each tab keeps its own saved back stack. Messages
 * from DesktopToasts are collected into a snackbar host for as long as Shell stays composed, and
 * download sheet callbacks route opened tasks to the music or video screen.
 */

// The Shell composable lays out the navigation rail, the content area, the mini player, the
// snackbar host and the download sheet.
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

    // Tab clicks go through selectTab, whose tabNavOptions keep each tab's saved back stack.
    val onTabSelect: (Int) -> Unit = remember(nav) { { i -> selectTab(nav, i) } }

    val snackbar = remember { SnackbarHostState() }
    // Unit as the key runs the collector once for the life of this composition. collectLatest
    // cancels a showSnackbar call that is still waiting when a newer message arrives, so the
    // newest toast replaces the current one.
    LaunchedEffect(Unit) { DesktopToasts.messages.collectLatest { showShellSnackbar(snackbar, it) } }

    // The nav host is wrapped in a lambda so the same call can be placed in either layout with
    // that layout's modifier. Only the active branch composes it.
    val content: @Composable (Modifier) -> Unit = { m ->
        ShellNavHost(nav, media, sheet, music, uri, toast, m)
    }
    val playing = player.state.collectAsState()
    // This is true when the destination or any of its parents is PlayerRoute or VideoRoute. It is
    // passed to the mini player along with a callback that opens the player screen.
    val onPlayerPage = dest?.hierarchy?.any {
        it.hasRoute(PlayerRoute::class) || it.hasRoute(VideoRoute::class)
    } == true
    val mini: @Composable () -> Unit = { ShellMiniPlayer(onPlayerPage, player, nav, playing) }

    Box(Modifier.fillMaxSize()) {
        if (widthClass.isWide) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start) {
                QtNavRail(
                    items = tabs.map { it.second },
                    selected = maxOf(selected, 0),
                    onSelect = onTabSelect,
                    expanded = widthClass == WidthClass.EXPANDED && onTab,
                    header = { ShellRailHeader(widthClass, onTab) },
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
                if (onTab) BottomBar(selected, onTabSelect)
            }
        }
        // Toasts float above the bottom bar and the mini player.
        SnackbarHost(
            snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp),
            { Snackbar(it) },
        )
    }
    // DownloadSheetHost sits outside the Box, after the layout. A link the sheet can't read opens
    // in the browser, and a queued or already downloaded task switches to the Library tab.
    DownloadSheetHost(
        onOpenLink = onOpenLink(nav),
        onOpenBrowser = onOpenBrowser(nav),
        onOpenTask = onDownloadQueued(nav),
    )
    NDownloaderModals()
}

/*
 * Destinations of the list pages: bulk and bulk job (they read their arguments from the entry with
 * toRoute, play actions come from shellPlayAction), the local playlists and one local playlist,
 * and the channel, playlist, subscriptions, saved videos and watch history screens, each wrapping
 * popBackStack as the back action and openItem as the video-click action.
 */

@Composable
private fun bulkEntry(
    nav: androidx.navigation.NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The route's text and name only seed the bulk screen's first input.
    val r = entry.toRoute<BulkRoute>()
    BulkScreen(
        initialText = r.text,
        initialName = r.name,
        onBack = remember(nav) { { nav.popBackStack() } },
        onJobCreated = remember(nav) {
            { jobId: Long ->
                nav.navigate(BulkJobRoute(jobId)) {
                    // Removing BulkRoute as well means back from the job screen skips the finished
                    // form: a stack [X, Bulk] becomes [X, BulkJob(42)].
                    popUpTo<BulkRoute> { inclusive = true }
                }
            }
        },
    )
}

@Composable
private fun bulkJobEntry(
    nav: androidx.navigation.NavHostController,
    media: com.talratia.jalriro.core.data.MediaRepository,
    sheet: com.talratia.jalriro.core.downloadsheet.DownloadSheetController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The job id is decoded from the entry's BulkJobRoute arguments.
    val args = entry.toRoute<BulkJobRoute>()
    BulkJobScreen(
        jobId = args.id,
        onBack = remember(nav) { { nav.popBackStack() } },
        onPlayItem = remember(nav, media, sheet) {
            shellPlayAction(media, nav, sheet)
        },
        onGoDownloads = remember(nav) { {
            // Switches the shell to tab index 1 through shellSelectTab rather than pushing a new
            // route.
            shellSelectTab(nav, 1)
        } },
    )
}

@Composable
private fun localPlaylistsDestination(nav: NavHostController, e: NavBackStackEntry) {
    // The music flag from the route is forwarded to the screen unchanged.
    val music = e.toRoute<LocalPlaylistsRoute>().music
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack(); Unit } }
    val onOpen: (Long) -> Unit = remember(nav) { { id -> openPlaylist(nav, id) } }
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

@Composable
private fun channelScreen(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // toRoute decodes the entry's arguments into a ChannelRoute, so this builder must only be
    // registered for that route type.
    val route = entry.toRoute<ChannelRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onVideoClick = remember(nav) { OpenItemRef2(nav) }
    // Passing true marks this as a channel listing; the playlist builder below passes false to the
    // same screen.
    ListPageScreen(route.url, true, onBack, onVideoClick)
}

@Composable
private fun playlistScreen(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<PlaylistRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onVideoClick = remember(nav) { OpenItemRef3(nav) }
    ListPageScreen(route.url, false, onBack, onVideoClick)
}

/**
 * Pushes a channel page onto the back stack, so its back action returns here through popBackStack.
 */
private fun openChannel(nav: NavHostController, url: String) = nav.navigate(ChannelRoute(url))

@Composable
private fun subscriptionsScreen(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onVideoClick = remember(nav) { OpenItemRef4(nav) }
    // The channel-open lambda is keyed on nav like the other callbacks, so it is rebuilt only when
    // the controller changes.
    SubscriptionsScreen(onBack, onVideoClick, remember(nav) { { url: String -> openChannel(nav, url) } })
}

@Composable
private fun savedVideosScreen(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onVideoClick = remember(nav) { OpenItemRef5(nav) }
    SavedVideosScreen(onBack, onVideoClick)
}

@Composable
private fun watchHistoryScreen(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onVideoClick = remember(nav) { OpenItemRef6(nav) }
    WatchHistoryScreen(onBack, onVideoClick)
}

/**
 * Pushes a LocalPlaylistRoute, which is keyed by a numeric id rather than the URL that
 * PlaylistRoute carries.
 */
private fun openPlaylist(nav: NavHostController, id: Long) = nav.navigate(LocalPlaylistRoute(id))
