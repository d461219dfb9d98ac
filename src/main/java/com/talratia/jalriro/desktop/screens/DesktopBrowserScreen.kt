/*
 * Renders an in-app browser screen with three parts: a toolbar with an address pill or field, a
 * native Swing canvas that hosts the embedded browser, and a status bar that sums up the media
 * found on the page. Page state comes in one direction, from the EmbeddedBrowserEngine.ui flow
 * into this composable, and user actions go back out as calls on the engine. Both download buttons
 * share triggerDownload, which gathers the page's options (Instagram post data, Facebook markup,
 * sniffed streams, DOM video sources, declared media, MediaRepository details, page photos) and
 * hands them to the download sheet. A computed overlay flag hides the canvas while Compose popups are
 * up, and the engine is detached when the screen leaves composition.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.data.BrowserRepository
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.StreamProtocol
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.downloadsheet.SheetTarget
import com.talratia.jalriro.core.extractor.FacebookReader
import com.talratia.jalriro.core.extractor.InstagramReader
import com.talratia.jalriro.core.ui.QtBackHandler
import com.talratia.jalriro.desktop.NDownloaderState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.compose.koinInject
import java.awt.Canvas
import java.awt.Color as AwtColor

/**
 * startUrl is the fallback page wherever the engine has not reported a URL yet, and it also seeds
 * the address text and the canvas's first page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DesktopBrowserScreen(
    startUrl: String,
    autoDownload: Boolean = false,
    onClose: () -> Unit,
    onOpenVideo: (String) -> Unit,
    onBulk: (String, List<String>) -> Unit,
) {
    // These three dependencies come from Koin, so the screen needs them registered before it is
    // composed.
    val sheet = koinInject<DownloadSheetController>()
    val browserRepo = koinInject<BrowserRepository>()
    val mediaRepo = koinInject<MediaRepository>()
    val scope = rememberCoroutineScope()
    // Each emission from the engine recomposes the whole screen, and every url, title, loading and
    // media value below is read from this snapshot.
    val uiState = EmbeddedBrowserEngine.ui.collectAsState()
    val ui by uiState
    val sheetTarget by sheet.target.collectAsState()
    val showTg by NDownloaderState.showTelegramPopup.collectAsState()
    val admin by NDownloaderState.adminConfig.collectAsState()
    val dismissedNotice by NDownloaderState.dismissedNoticeId.collectAsState()

    // Hide the native Swing canvas whenever a Compose overlay (download sheet,
    // popups, admin notices) is shown on top of it.
    val overlayActive = sheetTarget != null || showTg ||
        admin.forceUpdate || admin.maintenance ||
        (admin.noticeActive && admin.noticeMsg.isNotBlank() && dismissedNotice != admin.noticeId)
    // The effect is keyed on the boolean, so it runs only when the flag flips, not on every
    // recomposition. For the notice term, if noticeId and dismissedNotice are equal, that notice
    // no longer counts as an overlay.
    LaunchedEffect(overlayActive) { EmbeddedBrowserEngine.setOverlayHidden(overlayActive) }

    var editing by remember { mutableStateOf(false) }
    // The remember has no key, so a later change to startUrl does not reset this text.
    var addressText by remember { mutableStateOf(TextFieldValue(startUrl)) }
    val addressFocus = remember { FocusRequester() }

    // Keep the engine's address-edit flag in sync and focus the field while editing.
    LaunchedEffect(editing) {
        EmbeddedBrowserEngine.setAddressBarEditing(editing)
        // requestFocus can throw when the field is not attached yet, and runCatching swallows that
        // instead of crashing the effect.
        if (editing) runCatching { addressFocus.requestFocus() }
    }

    // While set, the download buttons show "Loading…" and the progress bar is visible.
    var resolvingDownload by remember { mutableStateOf(false) }
    // The remember is keyed on ui.url, so each new page gets a fresh bookmark flow. The icon shows
    // as not bookmarked until that flow emits.
    val isBookmarked by remember(ui.url, startUrl) {
        browserRepo.isBookmarked(ui.url.ifBlank { startUrl })
    }.collectAsState(initial = false)

    // Back cancels address editing first, otherwise closes the browser.
    QtBackHandler(true) {
        if (editing) {
            editing = false
        } else {
            // onClose runs only when not editing, so the first back press while editing only
            // leaves the address field.
            onClose()
        }
    }

    // The guard makes repeated taps on either download button a no-op while a resolve is running.
    // The finally block resets the flag even when resolve throws, so the buttons never stay stuck
    // on "Loading…".
    fun triggerDownload() {
        if (resolvingDownload) return
        resolvingDownload = true
        scope.launch {
            try {
                openPageDownloads(ui, startUrl, mediaRepo, sheet)
            } finally {
                resolvingDownload = false
            }
        }
    }

    // Opened to download (autoDownload): the page is resolved once, when a DOM scan has read it.
    // A page the engine still shows from before is not it: the engine first moves to startUrl,
    // which clears pageReady. Pages opened later from the address bar are left to Download.
    var autoPending by remember { mutableStateOf(autoDownload) }
    var earlierPage by remember { mutableStateOf(ui.url != startUrl) }
    LaunchedEffect(ui.pageReady, ui.url) {
        if (!ui.pageReady || ui.url == startUrl) earlierPage = false
        if (autoPending && ui.pageReady && !earlierPage) {
            autoPending = false
            triggerDownload()
        }
    }

    // onDispose runs when the screen leaves composition or when startUrl changes, releasing the
    // engine's hold on the canvas.
    DisposableEffect(startUrl) {
        onDispose { EmbeddedBrowserEngine.detach() }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Toolbar: close, back, reload, address bar, download and bookmark.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            QtIconButton(imageVector = QtIcons.Close, contentDescription = "Close browser", onClick = onClose)
            QtIconButton(imageVector = QtIcons.ArrowBack, contentDescription = "Back", onClick = { EmbeddedBrowserEngine.goBack() })
            QtIconButton(imageVector = QtIcons.Refresh, contentDescription = "Reload", onClick = { EmbeddedBrowserEngine.reload() })
            if (editing) {
                // On Go, the raw typed text goes to navigate unchanged, and editing ends so the
                // pill comes back.
                TextField(
                    value = addressText,
                    onValueChange = { addressText = it },
                    modifier = Modifier.weight(1f).focusRequester(addressFocus),
                    placeholder = { Text("Search or type a URL") },
                    singleLine = true,
                    shape = RoundedCornerShape(50),
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = {
                        EmbeddedBrowserEngine.navigate(addressText.text)
                        editing = false
                    }),
                )
            } else {
                // Not editing: a pill with lock, title and URL; tapping it starts editing.
                val shown = ui.url.ifBlank { startUrl }
                // Tapping copies the shown URL into the field first, so editing always starts from
                // the current page rather than old text.
                Row(
                    Modifier.weight(1f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(50))
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .pressable(pressedScale = 0.99f) { addressText = TextFieldValue(shown); editing = true }
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only a URL that starts with "https" gets the lock icon; an "http" address or
                    // bare text gets the globe.
                    Icon(
                        imageVector = if (shown.startsWith("https")) QtIcons.Lock else QtIcons.Public,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        // The fallback chain is the page title, then the host, then the full URL.
                        // A blank or null host falls through to the URL itself.
                        val title = ui.title.ifBlank {
                            Urls.host(shown)?.ifBlank { shown } ?: shown
                        }
                        Text(
                            text = title,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(
                            text = shown,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // The label changes to "Loading…" whenever a resolve from either button is running.
            PillButton(
                text = if (resolvingDownload) "Loading…" else "Download",
                onClick = { triggerDownload() },
                icon = QtIcons.Download,
            )
            // The bookmark is toggled for the same URL the pill shows. The title can be blank when
            // the page has not reported one.
            QtIconButton(
                imageVector = if (isBookmarked) QtIcons.Bookmark else QtIcons.BookmarkBorder,
                contentDescription = "Bookmark page",
                onClick = { scope.launch { toggleBookmark(browserRepo, uiState, startUrl) } },
            )
        }
        // One bar covers both page loading and download resolving, so either one keeps it visible.
        if (ui.loading || resolvingDownload) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        }
        // Embedded native browser surface
        Box(Modifier.weight(1f).fillMaxWidth().background(Color(0xFF101218))) {
            // The factory runs once to make the canvas and attach the engine. The empty update
            // means recomposition never pushes changes to it, since the engine drives the canvas
            // itself. The AWT colour 16, 18, 24 is the same value as the Box's 0xFF101218, so
            // there is no flash between the two layers.
            SwingPanel(
                factory = {
                    Canvas().apply {
                        background = AwtColor(16, 18, 24)
                        EmbeddedBrowserEngine.attachCanvas(this, startUrl)
                    }
                },
                // A native component is drawn over Compose content, so it shrinks away while an
                // overlay is up; it stays composed, keeping the same canvas attached.
                modifier = if (overlayActive) Modifier.size(0.dp) else Modifier.fillMaxSize(),
                update = { },
            )
        }

        // Bottom status bar: detected-media label, page summary and a download button.
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer)
                .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Video count is the non-audio CDN streams plus one if a main video exists. For
            // example, three streams with one of them audio, plus a main video, gives 2 + 1 = 3.
            val vCount = ui.cdnStreams.count { !it.isAudio } + if (ui.mainVideo != null) 1 else 0
            val pCount = ui.pagePhotos.size
            // takeIf drops zero, negative, NaN and infinite durations, so only a real length
            // reaches the info line.
            val dur = ui.mainVideo?.duration?.takeIf { it > 0 && it.isFinite() }
            Column(Modifier.weight(1f)) {
                // The branch order matters: the two Instagram URL checks win over the media
                // counts, and the generic message is used only when nothing else matches.
                val statusLabel = when {
                    Regex("instagram\\.com/stories/").containsMatchIn(ui.url) ->
                        "Instagram Story / Highlight ready (Video & Photo)"
                    InstagramReader.shortcode(ui.url) != null ->
                        "Instagram Post / Reel ready (Video & Photo)"
                    vCount > 0 && pCount > 0 -> "Video & $pCount Photo(s) detected on this page"
                    vCount > 0 -> "Video detected on this page — ready to download"
                    pCount > 0 -> "$pCount Photo(s) & page media ready to download"
                    else -> "Download videos, stories, highlights or photos from this page"
                }
                Text(
                    text = statusLabel,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
                // listOfNotNull drops a missing duration or host. With neither present, the line
                // is just "In-app browser active".
                val infoLine = listOfNotNull(
                    dur?.let { Format.duration(it.toLong()) },
                    Urls.host(ui.url.ifBlank { startUrl }),
                    "In-app browser active",
                ).joinToString(" · ")
                Text(
                    text = infoLine,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // This button calls the same triggerDownload as the toolbar, so it shares the same
            // guard and loading label.
            PillButton(
                text = if (resolvingDownload) "Loading…" else "Download Video / Photo",
                onClick = { triggerDownload() },
                icon = QtIcons.Download,
            )
        }
    }
}

/**
 * Collects every downloadable option for the page open in the embedded desktop browser and hands
 * them to the download sheet. A click launches one coroutine that tries, in order, Instagram post
 * data, Facebook markup, captured CDN streams, DOM video sources, declared page media, the media
 * repository and finally page photos. Each source appends only URLs not already listed, so earlier
 * sources win duplicates and set the option order. Parsing runs on Dispatchers.Default, fetches go
 * through EmbeddedBrowserEngine, and a flag keeps a single resolve running at a time.
 */
internal suspend fun openPageDownloads(
    ui: DesktopBrowserUi,
    startUrl: String,
    mediaRepo: MediaRepository,
    sheet: DownloadSheetController,
) {
        // Cookie export happens ahead of every fetch in this resolve.
        EmbeddedBrowserEngine.exportCookiesToDisk()
        val currentUrl = ui.url.ifBlank { startUrl }
        // Headers are captured once and travel with the options to the sheet.
        val headers = EmbeddedBrowserEngine.sessionHeaders()
        val allOptions = mutableListOf<DownloadOption>()
        var resolvedTitle = ui.title.ifBlank { Urls.host(currentUrl) ?: "Download" }
        // Thumbnail preference is the main video's poster, then the first page photo, then
        // the og image.
        var resolvedThumb = ui.mainVideo?.poster ?: ui.pagePhotos.firstOrNull() ?: ui.ogImage

        // Shortcode comes from the page URL, or failing that from the main video's link.
        val igCode = InstagramReader.shortcode(currentUrl) ?: ui.mainVideo?.link?.let { InstagramReader.shortcode(it) }
    if (igCode != null) {
        val apiJson = EmbeddedBrowserEngine.pageFetch(InstagramReader.apiUrl(igCode), InstagramReader.API_HEADERS)
        // The embed page is fetched only when the API call returned null.
        val embedHtml = if (apiJson == null) EmbeddedBrowserEngine.pageFetch(InstagramReader.embedUrl(igCode)) else null
        val post = withContext(Dispatchers.Default) { parseInstagramPost(apiJson, embedHtml) }
        if (post !== null && post.items.isNotEmpty()) {
            resolvedTitle = post.title.ifBlank { resolvedTitle }
            resolvedThumb = post.thumbnail ?: resolvedThumb
            // A lone item gets no number; three items are labelled "Video 1", "Photo 2"
            // and so on.
            val single = post.items.size == 1
            post.items.forEachIndexed { i, item ->
                val n = if (single) "" else " ${i + 1}"
                val size = if (item.width > 0 && item.height > 0) "${item.width} × ${item.height}" else ""
                if (item.isVideo) {
                    // The label uses the item's height (1080 if unknown), but the option's
                    // height field is min(width, height): a 1080 × 1920 item is labelled
                    // "1920p HD" and stored as 1080.
                    val quality = if (item.height > 0) item.height else 1080
                    allOptions.add(DownloadOption("ig_v$i", FormatKind.VIDEO, "Video$n ($quality" + "p HD)", size.ifBlank { "MP4" }, "mp4", "video/mp4", item.url, null, 0L, 0L, 0, Math.min(item.width, item.height).takeIf { it > 0 } ?: 1080, null, StreamProtocol.HTTP, false, item.thumbnail, emptyList()))
                } else {
                    // IDs use the index across all items, so mixed posts still get unique
                    // ids such as ig_v0 and ig_p1.
                    allOptions.add(DownloadOption("ig_p$i", FormatKind.IMAGE, "Photo$n (Original HD)", size.ifBlank { "JPG" }, "jpg", "image/jpeg", item.url, null, 0L, 0L, 0, 0, null, StreamProtocol.HTTP, false, item.thumbnail, emptyList()))
                }
            }
        }
    }

    // The page HTML is grabbed once and feeds either the Facebook branch or the
    // declared-media branch, never both, since they test isFacebook oppositely.
    val html = EmbeddedBrowserEngine.grabPageHtml()
    // The main video's link is preferred only when it names a single media item; otherwise
    // the page URL is used.
    val singleMediaUrl = ui.mainVideo?.link?.takeIf { Urls.namesOneMedia(it) } ?: currentUrl

    if (html !== null && FacebookReader.isFacebook(currentUrl)) {
        val facebookPage = withContext(Dispatchers.Default) { parseFacebookPage(html, singleMediaUrl) }
        if (facebookPage !== null && facebookPage.options.isNotEmpty()) {
            resolvedTitle = facebookPage.title.ifBlank { resolvedTitle }
            resolvedThumb = facebookPage.thumbnail ?: resolvedThumb
            // Facebook options are appended only when their URL is not yet listed.
            facebookPage.options.forEach { opt -> if (allOptions.none { it.url == opt.url }) allOptions.add(opt) }
        }
    }

    // Promote captured CDN streams (sorted highest resolution first) as packaged options.
        val videoStreams = ui.cdnStreams.filter { !it.isAudio }
        // Only the last captured audio stream is used, both as the audio for every CDN and
        // DOM video and as the standalone audio option.
        val audioStream = ui.cdnStreams.lastOrNull { it.isAudio }
        val domVideoUrls = ui.mainVideo?.sources?.filter { it.startsWith("http") } ?: emptyList()

        // Streams with the same positive height collapse to the first seen; zero-height
        // streams stay distinct by URL and sort as 1080. Heights 720, 0, 1440 order as
        // 1440, 0, 720, so cdn_v0 is always the tallest.
        videoStreams.distinctBy { if (it.height > 0) it.height else it.url }.sortedByDescending { if (it.height > 0) it.height else 1080 }.forEachIndexed { idx, vs ->
            if (allOptions.none { it.url == vs.url }) {
                val h = if (vs.height > 0) vs.height else 1080
                allOptions.add(DownloadOption("cdn_v$idx", FormatKind.VIDEO, "HD Video ($h" + "p)", "MP4", "mp4", "video/mp4", vs.url, audioStream?.url, 0L, 0L, 0, h, null, StreamProtocol.HTTP, false, resolvedThumb, emptyList()))
            }
        }
        domVideoUrls.forEachIndexed { idx, vUrl ->
            if (allOptions.none { it.url == vUrl }) {
                // Several DOM sources are numbered "Video Stream 1", "Video Stream 2"; a
                // single one becomes "Video Stream (HD)".
                allOptions.add(DownloadOption("dom_v$idx", FormatKind.VIDEO, "Video Stream ${if (domVideoUrls.size > 1) (idx + 1).toString() else "(HD)"}".trim(), "MP4", "mp4", "video/mp4", vUrl, audioStream?.url, 0L, 0L, 0, 1080, null, StreamProtocol.HTTP, false, resolvedThumb, emptyList()))
            }
        }
        if (audioStream !== null) {
            // The audio track is added only if no earlier source already supplied an audio
            // option.
            if (allOptions.none { it.kind == FormatKind.AUDIO }) allOptions.add(DownloadOption("cdn_a", FormatKind.AUDIO, "Audio Track (M4A)", "Audio", "m4a", "audio/mp4", audioStream.url, null, 0L, 0L, 0, 0, null, StreamProtocol.HTTP, false, null, emptyList()))
        }

    // Non-Facebook pages still use declared media extraction.
        if (html !== null && !FacebookReader.isFacebook(currentUrl)) {
            val declared = withContext(Dispatchers.Default) { parseDeclaredMedia(html, currentUrl) }
            val d = declared
            if (d !== null) {
                resolvedTitle = d.title?.takeIf { it.isNotBlank() } ?: resolvedTitle
                resolvedThumb = d.thumbnail ?: resolvedThumb
                d.candidates.forEachIndexed { idx, c ->
                    if (allOptions.none { it.url == c.url }) {
                        // The page's HLS flag or a ".m3u8" anywhere in the lowercased URL marks
                        // the candidate as HLS, which changes both its size text and protocol.
                        val isHls = c.isHls || c.url.lowercase().contains(".m3u8")
                        // The label prefers the candidate's own label, else its height,
                        // else 720p; the same 720 default fills the height field.
                        allOptions.add(DownloadOption("decl_v$idx", FormatKind.VIDEO, "Video (${c.label ?: "${c.height.takeIf { it > 0 } ?: 720}p"})", if (isHls) "HLS" else "MP4", "mp4", "video/mp4", c.url, null, 0L, 0L, 0, c.height.takeIf { it > 0 } ?: 720, null, if (isHls) StreamProtocol.HLS else StreamProtocol.HTTP, false, resolvedThumb, emptyList()))
                    }
                }
                d.photos.forEachIndexed { idx, pUrl ->
                    if (allOptions.none { it.url == pUrl }) allOptions.add(DownloadOption("decl_p$idx", FormatKind.IMAGE, "Photo ${idx + 1} (HD)", "JPG", "jpg", "image/jpeg", pUrl, null, 0L, 0L, 0, 0, null, StreamProtocol.HTTP, false, pUrl, emptyList()))
                }
            }
        }

    // Ask the media repository for VideoDetails when no video was found or the URL names a single media item.
        val hasVideo = allOptions.any { it.kind == FormatKind.VIDEO }
        // The repository is queried when nothing so far yields a video, or when the URL
        // names one media item even if videos were found.
        if (!hasVideo || Urls.namesOneMedia(singleMediaUrl)) {
            // After 14 seconds the lookup is abandoned and details is null, leaving the
            // options gathered so far.
            val details = withTimeoutOrNull(14_000) { fetchDetailsOrNull(mediaRepo, singleMediaUrl) }
            if (details !== null && details.options.isNotEmpty()) {
                resolvedTitle = details.item.title.ifBlank { resolvedTitle }
                resolvedThumb = details.item.thumbnail ?: resolvedThumb
                // Deduplication here needs both URL and title to match, so the same URL
                // under a different title is still added.
                details.options.forEach { opt -> if (allOptions.none { it.url == opt.url && it.title == opt.title }) allOptions.add(opt) }
            }
        }

    // Page photos offered as images.
        val photos = mutableListOf<String>()
        photos.addAll(ui.pagePhotos)
        ui.ogImage?.let { if (it.startsWith("http")) photos.add(it) }
        // distinct drops an og image that repeats a page photo.
        val photosToOffer = photos.distinct()
        photosToOffer.forEachIndexed { idx, pUrl ->
            if (allOptions.none { it.url == pUrl }) allOptions.add(DownloadOption("page_img$idx", FormatKind.IMAGE, if (photosToOffer.size == 1) "Download Photo (HD JPG)" else "Photo ${idx + 1} (HD JPG)", "Image", "jpg", "image/jpeg", pUrl, null, 0L, 0L, 0, 0, null, StreamProtocol.HTTP, false, pUrl, emptyList()))
        }

        if (allOptions.isNotEmpty()) {
            // Batch download is offered only when more than one image option exists;
            // videos do not count.
            val hasMultipleItems = allOptions.count { it.kind == FormatKind.IMAGE } > 1
            sheet.openDirect(SheetTarget.Direct(resolvedTitle, singleMediaUrl, resolvedThumb, allOptions, headers = headers, items = hasMultipleItems))
        } else {
            // With no options found, the sheet is opened on the URL alone.
            sheet.open(singleMediaUrl)
        }
}
