/*
 * The video page as the shell shows it for a stand-in video: Koin with the program's data,
 * download, sheet and desktop modules, the details from the local media site, the title and the
 * download options on screen, the channel line opening the uploader's channel, and Download
 * opening the sheet on the video.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.talratia.jalriro.core.analytics.analyticsModule
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.download.downloadModule
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.downloadsheet.SheetTarget
import com.talratia.jalriro.core.downloadsheet.downloadSheetModule
import com.talratia.jalriro.desktop.desktopModule
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import stubs.mediasite.MediaSite

@OptIn(ExperimentalTestApi::class)
class VideoPageTest {
    @Test
    fun `a stand-in video shows its title and download options, its channel link and Download open`() {
        val site = MediaSite.start(0, Path.of("stubs/mediasite/site"))
        System.setProperty("jalriro.mediasite", site.baseUrl())
        val koin = startKoin { modules(dataModule, analyticsModule, downloadModule, downloadSheetModule, desktopModule) }.koin
        val url = "https://www.youtube.com/watch?v=sunriseTL01"
        val channels = mutableListOf<String>()
        try {
            runComposeUiTest {
                setContent { VideoPage(url, null, null, {}, {}, channels::add) }
                waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Sunrise timelapse over the harbour")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Fast (360p)", substring = true).assertExists()
                onNodeWithText("Dawn Chorus", substring = true).performClick()
                onNodeWithText("Download").performClick()
            }
            assertEquals(listOf("https://www.youtube.com/channel/UCdawnchorus0000000000aa"), channels)
            assertEquals(url, (koin.get<DownloadSheetController>().target.value as SheetTarget.Page).url)
        } finally {
            stopKoin()
            site.close()
        }
    }
}
