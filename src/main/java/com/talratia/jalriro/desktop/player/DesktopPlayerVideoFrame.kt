/*
 * Copies one frame's pixel bytes into a reusable bitmap slot, publishes it as the player's Compose
 * frame and bumps frameTick.
 */
package com.talratia.jalriro.desktop.player

import androidx.compose.ui.graphics.asComposeImageBitmap
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ImageInfo

/** Dönen Bitmap havuzuna kareyi yazar ve Compose görüntüsünü günceller. */
private class DesktopPlayerVideoFrame(
    private val bmps: Array<Bitmap?>, private val slot: Int, private val info: ImageInfo,
    private val bytes: ByteArray, private val outW: Int, private val p: DesktopPlayer, private val outH: Int,
) {
    suspend fun CoroutineScope.draw(): Int {
        // The slot's bitmap is reused only when its size matches outW by outH; otherwise a new one
        // is allocated and stored in that slot.
        val bmp = (bmps[slot]?.let { if (it.width == outW && it.height == outH) it else null })
            ?: Bitmap().also { it.allocPixels(info); bmps[slot] = it }
        bmp.installPixels(info, bytes, outW * 4)
        bmp.notifyPixelsChanged()
        p.frame = bmp.asComposeImageBitmap(); return p.frameTick.intValue++
    }
}
