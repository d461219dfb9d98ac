/*
 * The Sites page over the program's data module: the seeded sites are listed, a site is added by
 * name and address (not while the address is blank), a tap hands the site to the caller, and
 * removing a user-added site takes it off the page.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.talratia.jalriro.core.data.BrowserRepository
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.designsystem.JalriRoTheme
import com.talratia.jalriro.core.model.Site
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

@OptIn(ExperimentalTestApi::class)
class SitesPageTest {
    @AfterEach
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun listsSeededSitesOpensOneAndRemovesAUserSite() = runComposeUiTest {
        val repo = startKoin { modules(dataModule) }.koin.get<BrowserRepository>()
        runBlocking {
            // The database lives under target/xdg-data; a site left by an earlier run goes first.
            repo.deleteSites(repo.sites.first().filterNot { it.builtIn }.map { it.id })
        }
        var opened: Site? = null
        setContent { JalriRoTheme(darkTheme = true) { SitesPage(onBack = {}, onSite = { opened = it }) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("YouTube").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Instagram").assertExists()

        onNodeWithContentDescription("Add site").performClick()
        onAllNodes(hasSetTextAction())[0].performTextInput("My Videos")
        onNodeWithText("Add").assertIsNotEnabled()
        onAllNodes(hasSetTextAction())[1].performTextInput("http://127.0.0.1:1/videos")
        onNodeWithText("Add").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("My Videos").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("http://127.0.0.1:1/videos"), runBlocking { repo.sites.first() }.filterNot { it.builtIn }.map { it.url })

        onNodeWithText("My Videos").performClick()
        assertEquals("http://127.0.0.1:1/videos", opened?.url)

        // Only the user-added site has a "Remove" label; its menu holds the "Remove" item.
        onNodeWithText("Remove").performClick()
        onAllNodesWithText("Remove")[1].performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("My Videos").fetchSemanticsNodes().isEmpty() }
    }
}
