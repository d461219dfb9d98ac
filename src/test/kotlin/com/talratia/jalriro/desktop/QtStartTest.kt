/*
 * QT_START=library (set for this class by its own Surefire execution) opens the Library tab once the
 * shell is up, through appEffect, startRouting and routeStart.
 */
package com.talratia.jalriro.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.NavDestination.Companion.hasRoute
import com.talratia.jalriro.core.navigation.LibraryRoute
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

@OptIn(ExperimentalTestApi::class)
class QtStartTest {
    @AfterEach
    fun stop() = stopKoin()

    @Test
    fun `QT_START=library opens the Library tab`() = runComposeUiTest {
        assertEquals("library", System.getenv("QT_START"))
        startKoin { modules(appModules) }
        NDownloaderState.dismissTelegramPopup(permanent = false)
        val shell = ShellState()
        showShell(shell)
        waitUntil(timeoutMillis = 10_000) { shell.nav?.currentDestination?.hasRoute(LibraryRoute::class) == true }
    }
}
