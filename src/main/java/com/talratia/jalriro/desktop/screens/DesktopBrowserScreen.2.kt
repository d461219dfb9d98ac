/*
 * Collects every downloadable option for the page open in the embedded desktop browser and hands
 * them to the download sheet. A click launches one coroutine that tries, in order, Instagram post
 * data, Facebook markup, captured CDN streams, DOM video sources, declared page media, the media
 * repository and finally page photos. Each source appends only URLs not already listed, so earlier
 * sources win duplicates and set the option order. Parsing runs on Dispatchers.Default, fetches go
 * through EmbeddedBrowserEngine, and a flag keeps a single resolve running at a time.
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

    // "Download Video" collects the downloadable options for the open page and hands them to the
    // download sheet. A click is ignored while a previous resolve is still running.
    fun triggerDownload() {
        // The flag is set before launch, so a second click arriving before the coroutine starts is
        // also ignored.
        if (resolvingDownload) return
        resolvingDownload = true
        scope.launch {
            try {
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
                val post = withContext(Dispatchers.Default) { loadInstagramPost(apiJson, embedHtml) }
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
                            allOptions.add(DownloadOption("ig_v$i", FormatKind.VIDEO, "Video$n ($quality" + "p HD)", size.ifBlank { "MP4" }, "mp4", "video/mp4", item.url, null, 0L, 0L, 0, Math.min(item.width, item.height).takeIf { it > 0 } ?: 1080, null, StreamProtocol.HTTP, false, item.thumbnail, null))
                        } else {
                            // IDs use the index across all items, so mixed posts still get unique
                            // ids such as ig_v0 and ig_p1.
                            allOptions.add(DownloadOption("ig_p$i", FormatKind.IMAGE, "Photo$n (Original HD)", size.ifBlank { "JPG" }, "jpg", "image/jpeg", item.url, null, 0L, 0L, 0, 0, null, StreamProtocol.HTTP, false, item.thumbnail, null))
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
                val facebookPage = withContext(Dispatchers.Default) { loadFacebookPage(html, singleMediaUrl) }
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
                        allOptions.add(DownloadOption("cdn_v$idx", FormatKind.VIDEO, "HD Video ($h" + "p)", "MP4", "mp4", "video/mp4", vs.url, audioStream?.url, 0L, 0L, 0, h, null, StreamProtocol.HTTP, false, resolvedThumb, null))
                    }
                }
                domVideoUrls.forEachIndexed { idx, vUrl ->
                    if (allOptions.none { it.url == vUrl }) {
                        // Several DOM sources are numbered "Video Stream 1", "Video Stream 2"; a
                        // single one becomes "Video Stream (HD)".
                        allOptions.add(DownloadOption("dom_v$idx", FormatKind.VIDEO, "Video Stream ${if (domVideoUrls.size > 1) (idx + 1).toString() else "(HD)"}".trim(), "MP4", "mp4", "video/mp4", vUrl, audioStream?.url, 0L, 0L, 0, 1080, null, StreamProtocol.HTTP, false, resolvedThumb, null))
                    }
                }
                if (audioStream !== null) {
                    // The audio track is added only if no earlier source already supplied an audio
                    // option.
                    if (allOptions.none { it.kind == FormatKind.AUDIO }) allOptions.add(DownloadOption("cdn_a", FormatKind.AUDIO, "Audio Track (M4A)", "Audio", "m4a", "audio/mp4", audioStream.url, null, 0L, 0L, 0, 0, null, StreamProtocol.HTTP, false, null, null))
                }

            // Non-Facebook pages still use declared media extraction.
                if (html !== null && !FacebookReader.isFacebook(currentUrl)) {
                    val declared = withContext(Dispatchers.Default) { loadDeclaredMedia(html, currentUrl) }
                    val d = declared
                    if (d !== null) {
                        resolvedTitle = d.title?.takeIf { it.isNotBlank() } ?: resolvedTitle
                        resolvedThumb = d.thumbnail ?: resolvedThumb
                        d.candidates.forEachIndexed { idx, c ->
                            if (allOptions.none { it.url == c.url }) {
                                // A ".m3u8" anywhere in the lowercased URL marks the candidate as
                                // HLS, which changes both its size text and protocol.
                                val isHls = c.url.lowercase().contains(".m3u8")
                                // The label prefers the candidate's own label, else its height,
                                // else 720p; the same 720 default fills the height field.
                                allOptions.add(DownloadOption("decl_v$idx", FormatKind.VIDEO, "Video (${c.label ?: "${c.height.takeIf { it > 0 } ?: 720}p"})", if (isHls) "HLS" else "MP4", "mp4", "video/mp4", c.url, null, 0L, 0L, 0, c.height.takeIf { it > 0 } ?: 720, null, if (isHls) StreamProtocol.HLS else StreamProtocol.HTTP, false, resolvedThumb, null))
                            }
                        }
                        d.photos.forEachIndexed { idx, pUrl ->
                            if (allOptions.none { it.url == pUrl }) allOptions.add(DownloadOption("decl_p$idx", FormatKind.IMAGE, "Photo ${idx + 1} (HD)", "JPG", "jpg", "image/jpeg", pUrl, null, 0L, 0L, 0, 0, null, StreamProtocol.HTTP, false, pUrl, null))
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
                    val details = withTimeoutOrNull(14_000) { loadVideoDetails(mediaRepo, singleMediaUrl) }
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
                    if (allOptions.none { it.url == pUrl }) allOptions.add(DownloadOption("page_img$idx", FormatKind.IMAGE, if (photosToOffer.size == 1) "Download Photo (HD JPG)" else "Photo ${idx + 1} (HD JPG)", "Image", "jpg", "image/jpeg", pUrl, null, 0L, 0L, 0, 0, null, StreamProtocol.HTTP, false, pUrl, null))
                }

                if (allOptions.isNotEmpty()) {
                    // Batch download is offered only when more than one image option exists;
                    // videos do not count.
                    val hasMultipleItems = allOptions.count { it.kind == FormatKind.IMAGE } > 1
                    sheet.openDirect(SheetTarget.Direct(resolvedTitle, singleMediaUrl, resolvedThumb, allOptions, headers = headers, batchPossible = hasMultipleItems))
                } else {
                    // With no options found, the sheet is opened on the URL alone.
                    sheet.open(singleMediaUrl)
                }
            } finally {
                // Runs on success, exception or cancellation, so later clicks are not blocked
                // forever.
                resolvingDownload = false
            }
        }
    }

}
