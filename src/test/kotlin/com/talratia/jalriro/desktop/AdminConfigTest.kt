/*
 * The remote admin config as the program reads it at start: the URL its setting names, fetched with
 * the program's own HTTP client (from dataModule), drives the modals: a notice shows until it is
 * closed (and stays closed for a new start), a new notice id shows it again, a malformed file
 * changes nothing, and the maintenance and forced-update modals follow their flags.
 */
package com.talratia.jalriro.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.talratia.jalriro.core.data.dataModule
import java.net.InetAddress
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

@OptIn(ExperimentalTestApi::class)
class AdminConfigTest {
    @Test
    fun `the admin config named by its setting drives the notice, maintenance and update modals`() {
        var body = ""
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse.Builder().body(body).build()
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        System.setProperty(NDownloaderState.ADMIN_CONFIG_PROPERTY, server.url("/admin.json").toString())
        val client = startKoin { modules(dataModule) }.koin.get<OkHttpClient>()
        fun load(json: String) {
            body = json
            NDownloaderState.loadAdminConfig(client)
        }
        try {
            // A config without a notice forgets a dismissal an earlier run stored.
            load("{}")
            NDownloaderState.dismissTelegramPopup(permanent = false)
            runComposeUiTest {
                setContent { NDownloaderModals() }
                load("""{"ni":4,"n":1,"nt":"Hello","nm":"A notice"}""")
                waitForIdle()
                onNodeWithText("Hello").assertExists()
                onNodeWithText("Close").performClick()
                waitForIdle()
                onNodeWithText("A notice").assertDoesNotExist()
                val restarted = NDownloaderState::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                assertEquals(4, restarted.dismissedNoticeId.value)

                load("""{"ni":5,"n":1,"nt":"Hello","nm":"A notice"}""")
                waitForIdle()
                onNodeWithText("A notice").assertExists()
                load("""{"m":1,""")
                waitForIdle()
                onNodeWithText("A notice").assertExists()
                load("""{"m":1}""")
                waitForIdle()
                onNodeWithText("Under maintenance").assertExists()
                load("""{"u":1}""")
                waitForIdle()
                onNodeWithText("Update required").assertExists()
            }
        } finally {
            load("{}")
            stopKoin()
            server.close()
            System.clearProperty(NDownloaderState.ADMIN_CONFIG_PROPERTY)
        }
    }
}
