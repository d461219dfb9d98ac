/*
 * The download engine and the download sheet as the program joins them: Koin with the data,
 * analytics, download and sheet modules, settings pointing the download folder at target/, and a
 * LocalSite on 127.0.0.1 serving the media.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.analytics.analyticsModule
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.database.DownloadDao
import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.downloadsheet.BatchQuality
import com.talratia.jalriro.core.downloadsheet.BulkDownloader
import com.talratia.jalriro.core.downloadsheet.BulkStatus
import com.talratia.jalriro.core.downloadsheet.DownloadSheetViewModel
import com.talratia.jalriro.core.downloadsheet.SheetTarget
import com.talratia.jalriro.core.downloadsheet.downloadSheetModule
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.DownloadRequest
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.StreamProtocol
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * One Koin container, site, download folder and manager serve all tests, which share the downloads
 * table and the folder.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DownloadEngineTest {
    private val site = LocalSite()
    /**
     * nanoTime gives each run its own folder. absoluteFile makes the folder comparison in the
     * first test match the absolute file path stored in the row.
     */
    private val dir = File("target/test-downloads/${System.nanoTime()}").absoluteFile
    private lateinit var koin: Koin
    /**
     * Both getters resolve from Koin on each access, so they only work between start and stop.
     */
    private val dao get() = koin.get<DownloadDao>()
    private val manager get() = koin.get<DownloadManager>()

    @BeforeAll
    fun start() {
        koin = startKoin { modules(dataModule, analyticsModule, downloadModule, downloadSheetModule) }.koin
        // The download folder setting is written before the manager starts.
        runBlocking { koin.get<SettingsRepository>().update { copy(downloadDir = dir.path) } }
        manager.start()
    }

    @AfterAll
    fun stop() {
        stopKoin()
        site.close()
    }

    /**
     * This waits up to 60 seconds for the row to reach the status, otherwise withTimeout throws.
     * The !! cannot fail, because the predicate already requires a non-null row.
     */
    private fun await(id: Long, status: DownloadStatus): DownloadEntity = runBlocking {
        withTimeout(60_000) { dao.observe(id).first { it?.status == status }!! }
    }

    /**
     * "bin" files get the application/octet-stream type and any other extension gets video/mp4.
     * The audio path becomes a full site URL too.
     */
    private fun enqueue(title: String, path: String, ext: String = "bin", audio: String? = null,
                        protocol: StreamProtocol = StreamProtocol.HTTP) = runBlocking {
        manager.enqueue(DownloadRequest(title, site.url(path), audioUrl = audio?.let(site::url), ext = ext,
            mimeType = if (ext == "bin") "application/octet-stream" else "video/mp4", protocol = protocol))
    }

    /**
     * -y overwrites outputs and -v error keeps logs short. A non-zero exit code fails the test,
     * and ffmpeg must be on the PATH.
     */
    private fun ffmpeg(vararg args: String) =
        assertEquals(0, ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).inheritIO().start().waitFor())

    /**
     * ffprobe prints one codec_type line per stream, such as "video" or "audio", and blank lines
     * are dropped.
     */
    private fun streams(path: String) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
        "stream=codec_type", "-of", "csv=p=0", path).start().inputStream.reader().readText().lines().filter { it.isNotBlank() }

    @Test
    fun `a link downloaded from the sheet lands in the download folder and is then found as a duplicate`() {
        // A fixed seed makes the 300,000 bytes the same on every run.
        val bytes = Random(1).nextBytes(300_000)
        site.files["/media/clip.bin"] = bytes
        val page = site.url("/watch/1")
        val option = DownloadOption("o1", FormatKind.VIDEO, "Clip", "", "bin", "application/octet-stream", site.url("/media/clip.bin"))
        val vm = koin.get<DownloadSheetViewModel>()
        vm.load(SheetTarget.Direct("Local clip", page, null, listOf(option)))
        vm.download(option)
        // This waits until some row for this page is COMPLETED, then picks that row out of the
        // list.
        val row = runBlocking {
            withTimeout(60_000) { dao.observeAll().first { l -> l.any { it.pageUrl == page && it.status == DownloadStatus.COMPLETED } } }
        }.first { it.pageUrl == page }
        assertEquals(dir, File(row.filePath).parentFile)
        assertArrayEquals(bytes, File(row.filePath).readBytes())
        // existing(option) must find the completed download, so the sheet can report it as a
        // duplicate.
        assertEquals(row.id, runBlocking { vm.existing(option) }?.id)
    }

    @Test
    fun `a file of several chunks paused part-way resumes where it stopped and ends byte-identical`() {
        // The file is 9 × 1,048,576 + 12,345 = 9,449,529 bytes.
        val size = 9 * 1024 * 1024 + 12_345
        val bytes = Random(2).nextBytes(size)
        site.files["/big.bin"] = bytes
        // The path is served slowly so the pause can land part-way through the transfer.
        site.slow += "/big.bin"
        val id = enqueue("Big", "/big.bin")
        // The pause waits until more than 5 MiB (5,242,880 bytes) is recorded as downloaded.
        runBlocking { withTimeout(60_000) { dao.observe(id).first { (it?.downloadedBytes ?: 0) > 5L * 1024 * 1024 } } }
        manager.pause(id)
        await(id, DownloadStatus.PAUSED)
        // The pause lets in-flight transfer settle before the site's sent counter is sampled.
        Thread.sleep(500)
        val before = site.sent.get()
        site.slow -= "/big.bin"
        manager.resume(id)
        val row = await(id, DownloadStatus.COMPLETED)
        assertArrayEquals(bytes, File(row.filePath).readBytes())
        // Restarting from zero would send at least 9,449,529 more bytes. A smaller difference
        // shows the part already fetched was not requested again.
        assertTrue(site.sent.get() - before < size, "the finished chunk was fetched again")
    }

    @Test
    fun `separate video and audio parts are merged by ffmpeg into one file`() {
        val tmp = File(dir, "src").apply { mkdirs() }
        // This builds a one-second H.264 video-only file, and the next line a one-second AAC audio
        // file, served as separate parts.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=128x96:rate=10", "-c:v", "libx264", "-pix_fmt", "yuv420p", "$tmp/v.mp4")
        ffmpeg("-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac", "$tmp/a.m4a")
        site.files["/v.mp4"] = File(tmp, "v.mp4").readBytes()
        site.files["/a.m4a"] = File(tmp, "a.m4a").readBytes()
        val row = await(enqueue("Merged", "/v.mp4", "mp4", audio = "/a.m4a"), DownloadStatus.COMPLETED)
        // The merged file must hold one audio and one video stream. Sorting removes any dependence
        // on stream order.
        assertEquals(listOf("audio", "video"), streams(row.filePath).sorted())
    }

    @Test
    fun `an HLS playlist downloads into one file`() {
        val tmp = File(dir, "hls").apply { mkdirs() }
        // This produces a three-second video as a VOD HLS playlist with roughly one-second
        // segments in the hls folder.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=128x96:rate=10", "-c:v", "libx264", "-pix_fmt", "yuv420p",
            "-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod", "$tmp/index.m3u8")
        // The playlist and every segment file are served under /hls/ with their own names.
        tmp.listFiles()!!.forEach { site.files["/hls/${it.name}"] = it.readBytes() }
        val row = await(enqueue("Stream", "/hls/index.m3u8", "mp4", protocol = StreamProtocol.HLS), DownloadStatus.COMPLETED)
        assertEquals(listOf("video"), streams(row.filePath))
    }

    @Test
    fun `a missing file ends FAILED with its friendly error`() {
        // "/nothing.bin" was never placed in site.files. The row must end FAILED with exactly this
        // error text.
        assertEquals("File not found", await(enqueue("Missing", "/nothing.bin"), DownloadStatus.FAILED).error)
    }

    @Test
    fun `a bulk job of three links ends with two downloads done and the bad link failed after its retry`() {
        val tmp = File(dir, "bulk").apply { mkdirs() }
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=128x96:rate=10", "-c:v", "libx264", "-pix_fmt", "yuv420p", "$tmp/v.mp4")
        for (n in 1..2) {
            site.files["/bulk/$n.mp4"] = File(tmp, "v.mp4").readBytes()
            // Each page carries an og:video meta tag pointing at its mp4. "gone.html" is never
            // registered, so that link has nothing behind it.
            site.files["/bulk/$n.html"] = ("<html><head><title>Bulk $n</title><meta property=\"og:video\" " +
                "content=\"${site.url("/bulk/$n.mp4")}\"></head><body></body></html>").toByteArray()
        }
        val bulk = koin.get<BulkDownloader>()
        val links = listOf(site.url("/bulk/1.html"), site.url("/bulk/gone.html"), site.url("/bulk/2.html"))
        val jobId = runBlocking { bulk.start("", links, BatchQuality.P720) }
        val job = runBlocking {
            withTimeout(90_000) {
                // This waits up to 90 seconds until two items are QUEUED and one is FAILED. The !!
                // relies on the job existing for this id.
                bulk.job(jobId).first { j -> j!!.items.count { it.status == BulkStatus.QUEUED } == 2 && j.items.any { it.status == BulkStatus.FAILED } }
            }
        }!!
        assertEquals(links[1], job.items.single { it.status == BulkStatus.FAILED }.link)
        // Each queued item carries the id of its download row, and each of those downloads must
        // reach COMPLETED.
        job.items.filter { it.status == BulkStatus.QUEUED }.forEach { await(it.downloadId, DownloadStatus.COMPLETED) }
    }
}
