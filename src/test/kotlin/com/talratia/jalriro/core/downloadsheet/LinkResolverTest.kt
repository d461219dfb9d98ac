/*
 * The sheet's LinkResolver as the download sheet module binds it, on a large media file served
 * slowly here: the file is offered as a direct download without its body being read as a page; and
 * the sheet's view model, given two direct files one after the other, shows each one's own size.
 */
package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.analytics.analyticsModule
import com.talratia.jalriro.core.common.Tools
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.download.LocalSite
import com.talratia.jalriro.core.download.downloadModule
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class LinkResolverTest {
    private fun clip(dir: File, seconds: Int): File {
        val clip = File(dir, "clip$seconds.mp4")
        val ff = ProcessBuilder(Tools.ffmpeg, "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
            "-t", "$seconds", "-pix_fmt", "yuv420p", "-movflags", "+faststart", clip.path).inheritIO().start()
        assertEquals(0, ff.waitFor())
        return clip
    }

    @Test
    fun `a large direct media link gets its options without its body being read`(@TempDir dir: File) = runBlocking {
        val clip = clip(dir, 1)
        LocalSite().use { site ->
            // 64 MB sent at a crawl: reading it all would take about 40 s.
            site.files["/big.mp4"] = clip.readBytes().copyOf(64_000_000)
            site.slow += "/big.mp4"
            val resolver = startKoin { modules(dataModule, downloadSheetModule) }.koin.get<LinkResolver>()
            try {
                val ui = resolver.resolve(site.url("/big.mp4"))
                assertTrue(ui.options.any { it.url == site.url("/big.mp4") }, "${ui.error} ${ui.report}")
                assertTrue(site.sent.get() < 8_000_000, "${site.sent.get()} bytes were sent")
            } finally {
                stopKoin()
            }
        }
    }

    @Test
    fun `two direct files pasted one after the other each show their own size in the sheet`(@TempDir dir: File) {
        LocalSite().use { site ->
            site.files["/one.mp4"] = clip(dir, 1).readBytes()
            site.files["/two.mp4"] = clip(dir, 2).readBytes()
            val koin = startKoin { modules(dataModule, analyticsModule, downloadModule, downloadSheetModule) }.koin
            try {
                val vm = koin.get<DownloadSheetViewModel>()
                for (path in listOf("/one.mp4", "/two.mp4")) {
                    vm.load(SheetTarget.Page(site.url(path)))
                    val size = site.files[path]!!.size.toLong()
                    runBlocking {
                        withTimeout(30_000) { vm.ui.first { s -> s.options.any { it.url == site.url(path) && it.sizeBytes == size } } }
                    }
                }
            } finally {
                stopKoin()
            }
        }
    }
}
