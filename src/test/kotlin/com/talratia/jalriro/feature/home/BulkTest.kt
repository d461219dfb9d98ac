/*
 * Bulk jobs through BulkViewModel and BulkJobViewModel as the program's Koin modules build them,
 * with the download engine running against a copy of the stand-in media site on 127.0.0.1 (a
 * copy, so a test can add a video to its catalogue).
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.analytics.analyticsModule
import com.talratia.jalriro.core.data.LibraryRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.download.downloadModule
import com.talratia.jalriro.core.downloadsheet.BatchQuality
import com.talratia.jalriro.core.downloadsheet.downloadSheetModule
import com.talratia.jalriro.desktop.desktopModule
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import stubs.mediasite.MediaSite

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BulkTest {
    /**
     * Each run copies the site folder into a new directory named by nanoTime, so the catalogue
     * edit in the retry test changes only this copy and later runs start from the untouched
     * folder.
     */
    private val root = File("target/bulk-site/${System.nanoTime()}").absoluteFile
        .also { File("stubs/mediasite/site").copyRecursively(it) }
    /**
     * The server is started and the property set while the instance is built, so both exist before
     * start() builds Koin. Port 0 lets the system pick a free port.
     */
    private val site = MediaSite.start(0, root.toPath()).also { System.setProperty("jalriro.mediasite", it.baseUrl()) }
    private lateinit var koin: Koin
    /**
     * Video ids used by the tests. start() deletes library entries whose page URL ends in one of
     * them after "v=".
     */
    private val ids = setOf("toneCmajor6", "barsShort05", "lateVideo01")

    @BeforeAll
    fun start() {
        koin = startKoin { modules(dataModule, analyticsModule, downloadModule, downloadSheetModule, desktopModule) }.koin
        // A new download folder per run, so files from earlier runs are not in it.
        val dir = File("target/test-downloads/bulk-${System.nanoTime()}").absolutePath
        runBlocking {
            // The folder is set before DownloadManager.start() at the end of this method.
            koin.get<SettingsRepository>().update { copy(downloadDir = dir) }
            // Downloads of these videos from an earlier run would make the jobs skip them.
            val lib = koin.get<LibraryRepository>()
            // Both downloads and trash are searched. A null pageUrl gives null, which is never in
            // ids, so such entries stay.
            lib.deleteForever((lib.downloads.first() + lib.trash.first()).filter { it.pageUrl?.substringAfter("v=") in ids }.map { it.id })
        }
        koin.get<DownloadManager>().start()
    }

    @AfterAll
    fun stop() {
        stopKoin()
        site.close()
    }

    private fun job(links: List<String>): BulkJobViewModel {
        val vm = koin.get<BulkViewModel>()
        var id = 0L
        // join() waits for start() to finish, so id has been set by the callback before the job
        // view model is built with it. Otherwise id would still be 0.
        runBlocking { vm.start("Bulk test ${System.nanoTime()}", links, BatchQuality.P360) { id = it }.join() }
        return koin.get<BulkJobViewModel> { parametersOf(id) }
    }

    private fun BulkJobViewModel.await(ok: (BulkView) -> Boolean): BulkView =
        runBlocking { withTimeout(90_000) { view.first { it != null && ok(it) }!! } }

    @Test
    fun `a job of links on the local site runs to done`() {
        val links = bulkLinks("https://www.youtube.com/watch?v=toneCmajor6, https://www.youtube.com/watch?v=barsShort05")
        // The two links go in as one comma-separated string. The wait ends once both have
        // finished, whatever their state.
        val v = job(links).await { it.finished == 2 }
        assertEquals(listOf(LinkState.DOWNLOADED, LinkState.DOWNLOADED), v.rows.map { it.state })
    }

    @Test
    fun `a bad link ends failed and retry runs it again`() {
        // lateVideo01 is not yet in the copied catalogue, so this single link cannot download.
        val vm = job(listOf("https://www.youtube.com/watch?v=lateVideo01"))
        val failed = vm.await { it.finished == 1 }.rows.single().state
        // Either failure state is accepted, and the message shows the state that came back.
        assertEquals(true, failed == LinkState.NOT_FOUND || failed == LinkState.FAILED, "$failed")
        // The video now exists on the site, so a run that really happens downloads it.
        val catalogue = File(root, "catalogue.json")
        val json = JSONObject(catalogue.readText())
        val videos = json.getJSONArray("videos")
        // The sixth entry (index 5) is copied through toString so the original entry is not
        // changed. The copy gets the new id and title and is appended.
        videos.put(JSONObject(videos.getJSONObject(5).toString()).put("id", "lateVideo01").put("title", "Late video"))
        catalogue.writeText(json.toString())
        // The catalogue is written before retry() is called. The await waits for DOWNLOADED
        // itself, because finished is already 1 from the failed run.
        vm.retry()
        assertEquals(LinkState.DOWNLOADED, vm.await { it.rows.single().state == LinkState.DOWNLOADED }.rows.single().state)
    }
}
