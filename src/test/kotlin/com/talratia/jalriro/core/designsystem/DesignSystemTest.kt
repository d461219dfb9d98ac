/*
 * Renders the design system offscreen the way every screen uses it: JalriRoTheme with the shipped
 * Jakarta font files, a chip that toggles its selection, an icon button, the top bar with title,
 * subtitle and back button, and the two shipped images loaded as painters.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.res.Res
import com.talratia.jalriro.core.designsystem.res.app_logo
import org.jetbrains.compose.resources.painterResource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * runComposeUiTest is marked experimental, hence the opt-in.
 */
@OptIn(ExperimentalTestApi::class)
class DesignSystemTest {
    @Test
    fun themeRendersComponentsAndShippedResources() = runComposeUiTest {
        // Chip selection is Compose state, so the click recomposes the chip and the selected
        // assertion sees the new value.
        var chipSelected by mutableStateOf(false)
        // The click counters are plain locals because they are only read after the clicks and
        // never drive the UI.
        var closeClicks = 0
        var backClicks = 0
        // The painters are assigned inside the composition and read only after setContent has run.
        lateinit var logo: Painter
        lateinit var appIcon: Painter
        setContent {
            JalriRoTheme(darkTheme = true) {
                Column {
                    // Passing onBack gives the bar a back button whose content description is
                    // "Back", which the click below finds.
                    QtTopBar("Downloads", onBack = { backClicks++ }, subtitle = "3 items")
                    // The chip's onClick flips the state it is given as selected, so one click
                    // goes from not selected to selected.
                    QtChip("Music", chipSelected, { chipSelected = !chipSelected })
                    QtIconButton(QtIcons.close, "Close", { closeClicks++ })
                    logo = painterResource(Res.drawable.app_logo)
                    // The older String-path painterResource is deprecated and loads "jalriro.png"
                    // from the classpath.
                    @Suppress("DEPRECATION")
                    appIcon = androidx.compose.ui.res.painterResource("jalriro.png")
                    Image(logo, "logo")
                    Image(appIcon, "app icon")
                }
            }
        }

        onNodeWithText("Downloads").assertExists()
        onNodeWithText("3 items").assertExists()
        onNodeWithContentDescription("Back").performClick()
        assertEquals(1, backClicks)

        onNodeWithText("Music").assertIsNotSelected().performClick()
        onNodeWithText("Music").assertIsSelected()

        onNodeWithContentDescription("Close").performClick()
        assertEquals(1, closeClicks)

        // Both painters must report a 64 by 64 intrinsic size.
        assertEquals(Size(64f, 64f), logo.intrinsicSize)
        assertEquals(Size(64f, 64f), appIcon.intrinsicSize)
    }
}
