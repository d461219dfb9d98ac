/*
 * The UniversalExtractor the extractor module binds (the site readers, then yt-dlp) on a clip the
 * test makes with ffmpeg and serves locally: yt-dlp reads its format, and a missing file gives no
 * page.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.common.Tools
import com.talratia.jalriro.core.model.FormatKind
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.io.File

class UniversalExtractorTest {
    @Test
    fun ytDlpReadsLocalClip(@TempDir dir: File) = runBlocking {
        val clip = File(dir, "clip.mp4")
        val ff = ProcessBuilder(Tools.ffmpeg, "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
            "-t", "1", "-pix_fmt", "yuv420p", clip.path).inheritIO().start()
        assertEquals(0, ff.waitFor())
        LocalSite().use { site ->
            site.routes["/clip.mp4"] = "video/mp4" to clip.readBytes()
            val universal = startKoin { modules(extractorModule) }.koin.get<UniversalExtractor>()
            try {
                val page = universal.extract(site.url("/clip.mp4"))!!
                val video = page.options.single { it.kind == FormatKind.VIDEO }
                assertEquals(site.url("/clip.mp4"), video.url)
                assertNull(universal.extract(site.url("/missing.mp4")))
            } finally {
                stopKoin()
            }
        }
    }
}
