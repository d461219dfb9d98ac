/*
 * Another version of the desktop browser screen: its own DesktopBrowserUi (with a history list)
 * and a screen that takes an AdBlocker, tabs and layout callbacks. It stays out of the build; its
 * Download body stands in DesktopBrowserScreen.kt as openPageDownloads.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.downloadsheet.SheetTarget
import com.talratia.jalriro.core.extractor.FacebookReader
import com.talratia.jalriro.core.extractor.InstagramReader
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.StreamProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Snapshot of what the open page exposes to the download flow; the defaults describe an empty page
 * with no media.
 */
data class DesktopBrowserUi(
    val url: String = "",
    val mainVideo: DesktopPageVideo? = null,
    val cdnStreams: List<DesktopCdnStream> = emptyList(),
    val ogImage: String? = null,
    val title: String = "",
    val pagePhotos: List<String> = emptyList(),
    val history: List<String> = emptyList(),
)

@Composable
fun DesktopBrowserScreen(
    mediaRepo: MediaRepository,
    sheet: DownloadSheetController,
    blocker: AdBlocker,
    pendingUrl: String?,
    onPendingConsumed: () -> Unit,
    incognito: Boolean,
    onTabsChanged: (
        tabs: List<Pair<String, String>>,
        active: Int,
        close: () -> Unit,
        selectTab: (Int) -> Unit,
        newTab: () -> Unit,
        closeTab: (Int) -> Unit,
    ) -> Unit,
    onOptionsAvailable: (Boolean) -> Unit,
    onLayoutChanged: (
        canGoBack: Boolean,
        isLoading: Boolean,
        url: String,
        favorite: Boolean,
        back: () -> Unit,
        forward: () -> Unit,
        reload: () -> Unit,
        home: () -> Unit,
        download: () -> Unit,
        go: (String) -> Unit,
        toggle: () -> Unit,
        newTab: () -> Unit,
    ) -> Unit,
) {
    val scope = rememberCoroutineScope()
    /**
     * Uses the engine's last video URL when one is set, otherwise the Google home page; remember
     * fixes it for the screen's lifetime, and it is also the fallback when ui.url is blank.
     */
    val startUrl = remember { EmbeddedBrowserEngine.lastVideoUrl ?: "https://www.google.com" }
    /**
     * Both url and history start out holding startUrl.
     */
    val ui by remember { mutableStateOf(DesktopBrowserUi(url = startUrl, history = listOf(startUrl))) }
    var resolvingDownload by remember { mutableStateOf(false) }


}
