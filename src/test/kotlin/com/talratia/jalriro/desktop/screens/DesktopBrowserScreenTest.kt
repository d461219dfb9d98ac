/*
 * The embedded browser with Debian's chromium (JALRIRO_BROWSER names the test wrapper; headless when
 * there is no display) on pages served here on 127.0.0.1: navigating to a page that plays a media
 * file from the same server makes the engine report that file, the screen's Download opens the
 * sheet with it as an option, going back returns the UI state to the first page (with no og:image of
 * the clip page), a page opened to download is resolved from its own scan, and a site opened
 * in the running browser, or in a browser started again after it was closed, offers none of the
 * earlier page's media. The screen opened to download (in a window) resolves its own page once it
 * has loaded, never the earlier page, Chromium's blank start page or the window-finding title, and
 * a page typed in the bar later opens no sheet by itself. A CDN stream's byte range is taken out of
 * its address and the rest of the query stays. A stream the page gives its player as HLS is offered
 * as HLS.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.downloadsheet.SheetTarget
import com.talratia.jalriro.core.downloadsheet.downloadSheetModule
import com.talratia.jalriro.core.model.StreamProtocol
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class DesktopBrowserScreenTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/first.html" -> page("First page", "<p>first</p>")
                "/second.html" -> page("Second page", "<p>second</p>")
                "/clip.html" -> page("Clip page", """<video src="/clip.mp4" autoplay muted width="320" height="180"></video>""", """<meta property="og:image" content="${url("/og.jpg")}">""")
                "/other.html" -> page("Other clip", """<video src="/other.mp4" autoplay muted width="320" height="180"></video>""")
                "/slow-photo.html" -> page("Slow photo page", "<p>photo</p>", """<meta property="og:image" content="${url("/photo.jpg")}">""", delay = 4)
                "/slow-clip.html" -> page("Slow clip", """<video src="/slow.mp4" autoplay muted width="320" height="180"></video>""", wait = 4)
                "/photo.html" -> page("Photo page", "<p>photo</p>", """<meta property="og:image" content="${url("/photo.jpg")}">""")
                "/hls.html" -> page("Stream page", """<script>player.setVideoHLS('/stream?id=7')</script>""")
                "/clip.mp4", "/other.mp4", "/slow.mp4" -> MockResponse.Builder().addHeader("Content-Type", "video/mp4").body(Buffer().write(ByteArray(4096))).build()
                else -> MockResponse.Builder().code(404).build()
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** A page whose document arrives [delay] s after its headers, or [wait] s after the request. */
    private fun page(title: String, body: String, head: String = "", delay: Long = 0, wait: Long = 0) = MockResponse.Builder()
        .bodyDelay(delay, TimeUnit.SECONDS).headersDelay(wait, TimeUnit.SECONDS)
        .addHeader("Content-Type", "text/html").body("<html><head><title>$title</title>$head</head><body>$body</body></html>").build()

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    private suspend fun until(what: String, check: () -> Boolean) {
        withTimeoutOrNull(30_000) { while (!check()) delay(100) }
        assertTrue(check(), "$what: ${EmbeddedBrowserEngine.ui.value}")
    }

    @AfterEach
    fun tearDown() {
        EmbeddedBrowserEngine.shutdown()
        stopKoin()
        server.close()
    }

    @Test
    fun detectsPageMediaDownloadsItAndGoesBack() = runBlocking {
        val koin = startKoin { modules(dataModule, downloadSheetModule) }.koin
        val sheet = koin.get<DownloadSheetController>()
        val ui = EmbeddedBrowserEngine.ui
        EmbeddedBrowserEngine.navigate(url("/first.html"))
        until("first page read") { ui.value.pageReady && ui.value.title == "First page" }

        EmbeddedBrowserEngine.navigate(url("/clip.html"))
        until("media sniffed") { ui.value.cdnStreams.any { it.url == url("/clip.mp4") } }
        until("page scanned") { ui.value.url == url("/clip.html") && ui.value.mainVideo != null }

        openPageDownloads(ui.value, url("/clip.html"), koin.get<MediaRepository>(), sheet)
        val target = sheet.target.value as SheetTarget.Direct
        assertTrue(target.options.any { it.url == url("/clip.mp4") }, target.options.toString())

        EmbeddedBrowserEngine.goBack()
        until("back on the first page") { ui.value.url == url("/first.html") }
        assertTrue(ui.value.ogImage == null, "the clip page's og:image on the first page")

        // A site from the Sites page, opened while the browser runs.
        EmbeddedBrowserEngine.ensureBrowserStarted(url("/second.html"))
        until("second page read") { ui.value.pageReady && ui.value.title == "Second page" }
        assertTrue(ui.value.mainVideo == null && ui.value.cdnStreams.isEmpty(), ui.value.toString())

        // Opened to download, as the screen does once the page is read: the sheet has that page's own title and video.
        EmbeddedBrowserEngine.navigate(url("/other.html"))
        until("other clip read") { ui.value.pageReady }
        val read = ui.value
        assertTrue(read.title == "Other clip" && read.mainVideo?.sources == listOf(url("/other.mp4")), read.toString())
        openPageDownloads(read, url("/other.html"), koin.get<MediaRepository>(), sheet)
        val other = sheet.target.value as SheetTarget.Direct
        assertTrue(other.options.none { it.url.endsWith("/og.jpg") }, other.toString())

        // A stream the page's player is given as HLS is offered as HLS, though its address has no .m3u8.
        EmbeddedBrowserEngine.navigate(url("/hls.html"))
        until("stream page read") { ui.value.pageReady && ui.value.title == "Stream page" }
        openPageDownloads(ui.value, url("/hls.html"), koin.get<MediaRepository>(), sheet)
        val stream = (sheet.target.value as SheetTarget.Direct).options.single { it.url == url("/stream?id=7") }
        assertEquals(StreamProtocol.HLS, stream.protocol)

        // The user closes the browser on a page with media, then opens another site: a new start.
        EmbeddedBrowserEngine.navigate(url("/clip.html"))
        until("media sniffed again") { ui.value.cdnStreams.any { it.url == url("/clip.mp4") } }
        EmbeddedBrowserEngine.sendCdp("Browser.close")
        until("browser closed") { !EmbeddedBrowserEngine.wsConnected }
        EmbeddedBrowserEngine.ensureBrowserStarted(url("/first.html"))
        assertTrue(ui.value.url == url("/first.html") && ui.value.mainVideo == null && ui.value.cdnStreams.isEmpty(), ui.value.toString())
        until("first page read again") { ui.value.pageReady && ui.value.title == "First page" }
    }

    @Test
    fun `a page opened to download is resolved once, from its own page after it has loaded`() = runBlocking {
        val koin = startKoin { modules(dataModule, downloadSheetModule) }.koin
        val sheet = koin.get<DownloadSheetController>()
        val ui = EmbeddedBrowserEngine.ui
        // Home > Open: a new browser screen for each link, opened to download, in a window (the
        // screen's browser canvas is a Swing component).
        var opened by mutableStateOf<String?>(null)
        lateinit var window: ComposeWindow
        SwingUtilities.invokeAndWait {
            window = ComposeWindow()
            window.setContent { opened?.let { key(it) { DesktopBrowserScreen(it, autoDownload = true, onClose = {}, onOpenVideo = {}, onBulk = { _, _ -> }) } } }
            window.setSize(900, 600)
            window.isVisible = true
        }
        suspend fun openToDownload(path: String): SheetTarget.Direct {
            sheet.dismiss()
            SwingUtilities.invokeAndWait { opened = url(path) }
            until("the sheet for $path") { sheet.target.value != null }
            val target = sheet.target.value
            assertTrue(target is SheetTarget.Direct, "$path: $target, ${ui.value}")
            return target as SheetTarget.Direct
        }
        suspend fun closeChromium() {
            EmbeddedBrowserEngine.sendCdp("Browser.close")
            until("browser closed") { !EmbeddedBrowserEngine.wsConnected }
        }

        try {
            // Page A read in the running browser, then a page that answers after 4 s.
            EmbeddedBrowserEngine.navigate(url("/clip.html"))
            until("page A read") { ui.value.pageReady && ui.value.title == "Clip page" }
            // A link to a part of page A keeps its document, which is then read as that page.
            val part = openToDownload("/clip.html#part2")
            assertTrue(part.title.startsWith("Clip page") && part.options.any { it.url == url("/clip.mp4") } && part.options.any { it.url.endsWith("/og.jpg") }, part.toString())
            // An address Chromium refuses as invalid opens no sheet with page A's media.
            sheet.dismiss()
            SwingUtilities.invokeAndWait { opened = "http://300.300.300.300/x" }
            delay(5_000)
            assertTrue(sheet.target.value == null, sheet.target.value.toString())
            // The page still shown after it, asked for again, is loaded and read again.
            val again = openToDownload("/clip.html#part2")
            assertTrue(again.title.startsWith("Clip page") && again.options.any { it.url == url("/clip.mp4") }, again.toString())
            val photo = openToDownload("/slow-photo.html")
            assertTrue(photo.title == "Slow photo page" && photo.options.any { it.url.endsWith("/photo.jpg") }, photo.toString())
            assertTrue(photo.options.none { it.url == url("/clip.mp4") || it.url.endsWith("/og.jpg") }, photo.toString())

            // A later address typed in the bar opens no sheet by itself.
            sheet.dismiss()
            EmbeddedBrowserEngine.navigate(url("/first.html"))
            until("the typed page read") { ui.value.pageReady && ui.value.title == "First page" }
            delay(2_000)
            assertTrue(sheet.target.value == null, sheet.target.value.toString())

            // After Chromium was closed, a new browser's blank start page is not the page asked for.
            closeChromium()
            val clip = openToDownload("/slow-clip.html")
            assertTrue(clip.title.startsWith("Slow clip") && clip.options.any { it.url == url("/slow.mp4") }, clip.toString())

            // Nor is the window-finding title set on a page that answers at once.
            closeChromium()
            val shown = openToDownload("/photo.html")
            assertTrue(shown.title == "Photo page" && shown.options.any { it.url.endsWith("/photo.jpg") }, shown.toString())
        } finally {
            SwingUtilities.invokeAndWait { window.dispose() }
        }
    }

    @Test
    fun aByteRangeFirstInTheQueryIsTakenOutAndTheRestStays() {
        val base = "https://scontent.cdninstagram.com/v/a.mp4"
        EmbeddedBrowserEngine.onNetworkUrlSeen("$base?bytestart=0&byteend=99&efg=abc&oh=1")
        assertEquals("$base?efg=abc&oh=1", EmbeddedBrowserEngine.ui.value.cdnStreams.last().url)
    }
}
