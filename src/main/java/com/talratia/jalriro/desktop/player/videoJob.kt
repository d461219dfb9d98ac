/*
 * Starts an ffmpeg process that decodes the video to raw BGRA frames at a fixed size and frame
 * rate. It then reads stdout one whole frame at a time until the coroutine is cancelled or the
 * stream ends. Each frame goes to decodeFrame on the main dispatcher with one of three rotating
 * bitmap slots, and the player's position is computed from the frame count. Reading is paced
 * against the wall clock. The process is stored in player.videoProc and forcibly stopped on exit.
 */
package com.talratia.jalriro.desktop.player

import com.talratia.jalriro.core.common.Tools
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/** ffmpeg stdout'undan ham BGRA kareleri okur, kareyi çizer ve oynatma konumunu yayınlar. */
internal suspend fun CoroutineScope.videoJob(
        player : DesktopPlayer,
        outW : Int,
        outH : Int,
        fps : Int,
        speed : Float,
        url : String,
        headerUA : String?,
        startMs : Long,
        ssArg : String,
) {
    val cmd = buildList {
        add(Tools.ffmpeg)
        addAll(listOf("-hide_banner", "-nostdin", "-loglevel", "quiet"))
        // Reconnect options and the user agent are added only for URLs starting with "http".
        if (url.startsWith("http")) {
            addAll(
                    listOf(
                            "-reconnect",
                            "1",
                            "-reconnect_streamed",
                            "1",
                            "-reconnect_delay_max",
                            "5"
                    )
            )
            headerUA?.let { addAll(listOf("-user_agent", it)) }
        }
        // The seek is added only when startMs is positive, and it sits before -i.
        if (startMs > 0L) addAll(listOf("-ss", ssArg))
        addAll(listOf("-i", url))
        addAll(listOf("-an"))
        val vf = buildList {
                    add("fps=$fps")
                    add("scale=$outW:$outH")
                    // setpts divides timestamps by speed; for example, 2f halves them.
                    if (speed != 1f) add("setpts=PTS/$speed")
                }
                .joinToString(",")
        addAll(listOf("-vf", vf, "-pix_fmt", "bgra", "-f", "rawvideo", "pipe:1"))
    }

    val proc =
            try {
                ProcessBuilder(cmd)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start()
            } catch (_: Throwable) {
                // If ffmpeg cannot start, the job returns without touching the player state.
                return
            }
    player.videoProc = proc

    // For example, 1280x720 gives 3,686,400 bytes per frame.
    val frameBytes = outW * outH * 4
    // Kare baytları tek bir tampona okunur; üç Skia Bitmap sırayla yeniden kullanılır —
    // kare başına ayırmaz.
    val bytes = ByteArray(frameBytes)
    val bmps = arrayOfNulls<Bitmap>(3)
    var slot = 0
    val info = ImageInfo(outW, outH, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
    val input = DataInputStream(BufferedInputStream(proc.inputStream, frameBytes * 2))

    val t0 = System.nanoTime()
    var framesDecoded = 0L
    var failure: Throwable? = null
    try {
        while (isActive) {
            input.readFully(bytes)
            val use = slot
            // The slot cycles 0, 1, 2, 0, and so on.
            slot = (slot + 1) % 3

            withContext(Dispatchers.Main) { decodeFrame(bmps, use, info, bytes, outW, player, outH) }
            framesDecoded++

            // Oynatma konumu: çözülen kare sayısından, ayarlı fps ve hızla hesaplanır.
            val videoElapsedMs = (framesDecoded * 1000L / fps * speed).toLong()
            // The wall-clock target ignores speed; for example, 60 frames at fps 30 is 2000 ms.
            val targetWallMs = framesDecoded * 1000L / fps
            val wallMs = (System.nanoTime() - t0) / 1_000_000L
            player._state.update {
                it.copy(
                        buffering = false,
                        videoPositionMs = startMs + videoElapsedMs
                )
            }
            player.saveProgress(false)

            // Duvar saatine göre bekle.
            val lag = targetWallMs - wallMs
            // The loop sleeps only when it is more than 2 ms ahead, and it never waits when
            // behind.
            if (lag > 2) delay(lag)
        }
    } catch (_: EOFException) {} catch (t: Throwable) {
        failure = t
    }

    // Reached after end of stream, cancellation or any failure.
    try {
        if (proc.isAlive) proc.destroyForcibly()
    } catch (_: Throwable) {}
    failure?.let { throw it }
}
