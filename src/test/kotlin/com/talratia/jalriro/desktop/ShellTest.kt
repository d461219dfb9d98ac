/*
 * The shell as the program composes it (DesktopApp over Koin with the program's modules), driven
 * offscreen: the Telegram popup's "Don't show again", the Library listing a download with pause and
 * resume, Settings changing the theme, the download sheet for a link, the Home tab's Discover
 * feed and YouTube search, Enter in the link box, and the trending row that "Show trending on
 * Home" adds, all against the local media site from stubs/ and a LocalSite for the
 * download bytes.
 */
package com.talratia.jalriro.desktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.database.DownloadDao
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.download.LocalSite
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.downloadsheet.SheetTarget
import com.talratia.jalriro.core.model.DownloadRequest
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.SearchFilter
import com.talratia.jalriro.core.model.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import stubs.mediasite.MediaSite
import java.io.File
import java.nio.file.Path
import java.util.prefs.Preferences
import javax.swing.SwingUtilities

@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ShellTest {
    private val bytes = LocalSite()
    private lateinit var site: MediaSite
    private lateinit var koin: Koin

    @BeforeAll
    fun start() {
        // A popup dismissed for good by an earlier run must show again.
        Preferences.userRoot().node("com/talratia/jalriro/ndownloader").apply { remove("tg_popup_dismissed_v2"); flush() }
        site = MediaSite.start(0, Path.of("stubs/mediasite/site"))
        System.setProperty("jalriro.mediasite", site.baseUrl())
        koin = startKoin { modules(appModules) }.koin
        val dir = File("target/test-downloads/shell-${System.nanoTime()}").absolutePath
        runBlocking {
            koin.get<SettingsRepository>().update { copy(downloadDir = dir) }
            // The Library starts empty: earlier runs' downloads go to the recycle bin.
            koin.get<DownloadManager>().remove(koin.get<DownloadDao>().observeAll().first().map { it.id })
        }
    }

    @AfterAll
    fun stop() {
        stopKoin()
        site.close()
        bytes.close()
    }

    /** The shell; the Telegram popup is closed unless [keepPopup]. */
    private fun ComposeUiTest.shell(keepPopup: Boolean = false) {
        if (!keepPopup) NDownloaderState.dismissTelegramPopup(permanent = false)
        showShell(ShellState())
    }

    private fun ComposeUiTest.waitForText(text: String, timeout: Long = 20_000) =
        waitUntil(timeoutMillis = timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A tab change moves navigation entries' lifecycles, which only the main (Swing) thread may do. */
    private fun SemanticsNodeInteraction.clickOnMainThread() = SwingUtilities.invokeAndWait { performClick() }

    private fun newState(): NDownloaderState =
        NDownloaderState::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    @Test
    @Order(1)
    fun `the Telegram popup's don't show again keeps it hidden after a restart`() = runComposeUiTest {
        shell(keepPopup = true)
        onNodeWithText("Join us on Telegram").assertExists()
        assertTrue(newState().showTelegramPopup.value)
        onNodeWithText("Don't show again").performClick()
        waitForIdle()
        onNodeWithText("Join us on Telegram").assertDoesNotExist()
        assertFalse(newState().showTelegramPopup.value)
    }

    @Test
    @Order(2)
    fun `Library lists a download and pauses and resumes it`() = runComposeUiTest {
        bytes.files["/slow.bin"] = ByteArray(64_000_000)
        bytes.slow += "/slow.bin"
        val title = "Slow file ${System.nanoTime()}"
        val dao = koin.get<DownloadDao>()
        val id = runBlocking {
            koin.get<DownloadManager>().enqueue(DownloadRequest(title, bytes.url("/slow.bin"), ext = "bin",
                mimeType = "application/octet-stream"))
        }
        shell()
        onAllNodesWithText("Library").onFirst().clickOnMainThread()
        waitForText(title)
        val status = { runBlocking { dao.get(id)!!.status } }
        waitUntil(timeoutMillis = 20_000) { status() == DownloadStatus.RUNNING }
        // The card's menu pauses it; a click on a paused card resumes it.
        onAllNodesWithContentDescription("More").onFirst().performClick()
        onNodeWithText("Pause").performClick()
        waitUntil(timeoutMillis = 20_000) { status() == DownloadStatus.PAUSED }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Paused", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(title).performClick()
        waitUntil(timeoutMillis = 20_000) { status() == DownloadStatus.RUNNING }
        koin.get<DownloadManager>().pause(id)
    }

    @Test
    @Order(3)
    fun `Settings changes the theme mode and it is stored`() = runComposeUiTest {
        shell()
        onAllNodesWithText("Settings").onFirst().clickOnMainThread()
        onNodeWithText("Dark").performClick()
        val repo = koin.get<SettingsRepository>()
        waitUntil(timeoutMillis = 10_000) { runBlocking { repo.current().themeMode } == ThemeMode.DARK }
        onNodeWithText("Dark").assertIsSelected()
    }

    @Test
    @Order(4)
    fun `the sheet opens for a link, lists its options and starts a download`() = runComposeUiTest {
        val media = koin.get<MediaRepository>()
        val hit = runBlocking { media.search("sunrise", SearchFilter.VIDEOS).items.first { it.title.startsWith("Sunrise") } }
        shell()
        koin.get<DownloadSheetController>().open(hit.url)
        waitForText("Video")
        // The last "Download" is the sheet's button: the dialog is composed after the shell.
        onAllNodesWithText("Download").onLast().performClick()
        val dao = koin.get<DownloadDao>()
        waitUntil(timeoutMillis = 20_000) { runBlocking { dao.byStatus(DownloadStatus.entries) }.any { it.title.startsWith("Sunrise") } }
        waitUntil(timeoutMillis = 5_000) { koin.get<DownloadSheetController>().target.value == null }
    }

    @Test
    @Order(5)
    fun `Home shows the Discover feed and the YouTube tab searches`() = runComposeUiTest {
        shell()
        // The feed's first card is one of the site's videos.
        val titles = listOf("Sunrise timelapse over the harbour", "Morning walk through the old town", "Birdsong at first light",
            "Colour bars calibration guide", "Test pattern in two seconds", "Lofi tone in C major", "Chill G tone for focus")
        waitUntil(timeoutMillis = 20_000) { titles.any { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        onNodeWithText("YouTube").performClick()
        onNode(hasSetTextAction()).performTextInput("birdsong")
        onNodeWithContentDescription("Search").performClick()
        waitForText("Birdsong at first light")
    }

    @Test
    @Order(6)
    fun `Enter in the link box submits only what the Download button accepts`() = runComposeUiTest {
        val sheet = koin.get<DownloadSheetController>()
        shell()
        val box = onAllNodes(hasSetTextAction()).onFirst()
        box.performTextInput("hello world")
        box.performImeAction()
        waitForIdle()
        // Refused text stays in the box and opens nothing.
        onNodeWithText("hello world").assertExists()
        assertNull(sheet.target.value)
        onNodeWithText("hello world").performTextClearance()
        box.performTextInput("https://www.youtube.com/watch?v=sunriseTL01")
        box.performImeAction()
        waitUntil(timeoutMillis = 10_000) { sheet.target.value != null }
        sheet.dismiss()
    }

    @Test
    @Order(7)
    fun `Show trending on Home adds a trending row whose download opens the sheet`() = runComposeUiTest {
        val settings = koin.get<SettingsRepository>()
        val sheet = koin.get<DownloadSheetController>()
        val first = runBlocking { koin.get<MediaRepository>().trending() }.items.first()
        runBlocking { settings.update { copy(showTrending = true) } }
        shell()
        waitForText("Trending")
        // The row lies above the feed, so its first tile's download is the first on the page.
        onAllNodesWithContentDescription("Download").onFirst().performClick()
        waitUntil(timeoutMillis = 10_000) { (sheet.target.value as? SheetTarget.Page)?.url == first.url }
        sheet.dismiss()
        runBlocking { settings.update { copy(showTrending = false) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Trending").fetchSemanticsNodes().isEmpty() }
    }
}
