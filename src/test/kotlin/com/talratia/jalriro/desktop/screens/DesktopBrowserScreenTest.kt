/*
 * The embedded browser with Debian's chromium (JALRIRO_BROWSER names the test wrapper; headless when
 * there is no display) on pages served here on 127.0.0.1: navigating to a page that plays a media
 * file from the same server makes the engine report that file, the screen's Download opens the
 * sheet with it as an option, going back returns the UI state to the first page (with no og:image of
 * the clip page), a page opened to download is resolved from its own scan, and a site opened
 * in the running browser, or in a browser started again after it was closed, offers none of the
 * earlier page's media.
 */
package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.downloadsheet.SheetTarget
import com.talratia.jalriro.core.downloadsheet.downloadSheetModule
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.net.InetAddress

class DesktopBrowserScreenTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/first.html" -> page("First page", "<p>first</p>")
                "/second.html" -> page("Second page", "<p>second</p>")
                "/clip.html" -> page("Clip page", """<video src="/clip.mp4" autoplay muted width="320" height="180"></video>""", """<meta property="og:image" content="${url("/og.jpg")}">""")
                "/other.html" -> page("Other clip", """<video src="/other.mp4" autoplay muted width="320" height="180"></video>""")
                "/clip.mp4", "/other.mp4" -> MockResponse.Builder().addHeader("Content-Type", "video/mp4").body(Buffer().write(ByteArray(4096))).build()
                else -> MockResponse.Builder().code(404).build()
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    private fun page(title: String, body: String, head: String = "") = MockResponse.Builder()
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

        // The user closes the browser on a page with media, then opens another site: a new start.
        EmbeddedBrowserEngine.navigate(url("/clip.html"))
        until("media sniffed again") { ui.value.cdnStreams.any { it.url == url("/clip.mp4") } }
        EmbeddedBrowserEngine.sendCdp("Browser.close")
        until("browser closed") { !EmbeddedBrowserEngine.wsConnected }
        EmbeddedBrowserEngine.ensureBrowserStarted(url("/first.html"))
        assertTrue(ui.value.url == url("/first.html") && ui.value.mainVideo == null && ui.value.cdnStreams.isEmpty(), ui.value.toString())
        until("first page read again") { ui.value.pageReady && ui.value.title == "First page" }
    }
}
