/*
 * Thumbnail as its callers use it: the trailing lambda (a Library card's status layer, a duration
 * label) is the overlay, drawn on top of the loaded picture, not a placeholder under it. The
 * WhatsApp mark goes to the Status Saver site and not to any name holding "status".
 */
package com.talratia.jalriro.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.icon.BrandIcons
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ThumbnailTest {
    @Test
    fun `a trailing lambda is drawn over the loaded picture`() = runComposeUiTest {
        var overlaid by mutableStateOf(false)
        setContent {
            Thumbnail(File("stubs/mediasite/site/img/tones.jpg").toURI().toString(), Modifier.size(160.dp, 90.dp).testTag("thumb")) {
                if (overlaid) Box(Modifier.fillMaxSize().background(Color.Red))
            }
        }
        val centre = { onNodeWithTag("thumb").captureToImage().toPixelMap().let { it[it.width / 2, it.height / 2] } }
        // The picture is a blue one; the tonal fill under it is a light grey.
        waitUntil(timeoutMillis = 10_000) { centre().let { it.blue > it.red + 0.3f } }
        overlaid = true
        waitForIdle()
        assertEquals(Color.Red, centre())
    }

    @Test
    fun `the WhatsApp mark goes to the Status Saver site only`() {
        assertEquals(BrandIcons.WhatsApp, brandFor("Status Saver")?.icon)
        assertNull(brandFor("Statuspage"))
    }
}
