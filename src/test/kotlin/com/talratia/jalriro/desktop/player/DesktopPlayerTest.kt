/*
 * The player as the program joins it (Koin with the data and desktop modules): a clip the test
 * makes with ffmpeg plays, reports its position, pauses, resumes from play history, seeks and runs
 * at double speed; seeks and speed changes that land mid-frame go on playing; a video with no
 * artwork shows its picture; a file ffmpeg can't read shows an error; QT_SNAPSHOT writes one PNG
 * frame; DesktopMusic plays a two-track queue from the stand-in media site, and the track picked last. The machine may have no sound device: playback then runs on the clock.
 */
package com.talratia.jalriro.desktop.player

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.PlaybackHistoryRepository
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.VideoDetails
import com.talratia.jalriro.desktop.desktopModule
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import stubs.mediasite.MediaSite

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DesktopPlayerTest {
    private val site = MediaSite.start(0, Path.of("stubs/mediasite/site"))
    private val dir = File("target/test-player/${System.nanoTime()}").absoluteFile.apply { mkdirs() }
    private val clip = File(dir, "clip.mp4")
    private lateinit var koin: Koin
    private val first = MediaItem("https://www.youtube.com/watch?v=toneCmajor6", "Lofi tone in C major", durationSec = 3)
    private val second = MediaItem("https://www.youtube.com/watch?v=toneGchill7", "Chill G tone for focus", durationSec = 3)

    @BeforeAll
    fun start() {
        System.setProperty("jalriro.mediasite", site.baseUrl())
        koin = startKoin { modules(dataModule, desktopModule) }.koin
        val made = ProcessBuilder(
            "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=24:duration=12",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=12", "-shortest",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", clip.path,
        ).inheritIO().start().waitFor()
        assertEquals(0, made)
    }

    @AfterAll
    fun stop() {
        koin.get<DesktopPlayer>().release()
        stopKoin()
        site.close()
    }

    private fun await(what: String, timeoutMs: Long = 15_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** A video-only test picture of the given size and length, made with ffmpeg. */
    private fun picture(name: String, size: String, seconds: Int) = File(dir, name).also {
        val made = ProcessBuilder(
            "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=$size:rate=24:duration=$seconds",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", it.path,
        ).inheritIO().start().waitFor()
        assertEquals(0, made)
    }

    @Test
    fun `a clip plays, pauses, resumes from play history, seeks and plays at double speed`() {
        val player = koin.get<DesktopPlayer>()
        val history = koin.get<PlaybackHistoryRepository>()
        player.play(url = clip.path, title = "Clip", key = clip.path, historyKey = clip.path)
        await("the position to pass 1 s with a frame shown") { player.state.value.positionMs >= 1000 && player.frame != null }

        player.pause()
        val paused = player.state.value
        assertFalse(paused.playing)
        // pause() saves before the video loop is cancelled, so a frame may still pass after the save.
        var saved = 0L
        await("the paused position in play history") {
            saved = runBlocking { history.all() }.firstOrNull { it.key == clip.path }?.positionMs ?: 0L
            saved in paused.positionMs - 500..paused.positionMs
        }

        // Played again, the clip starts where play history left it: its first frame is past that point.
        player.stop()
        player.play(url = clip.path, title = "Clip", key = clip.path, historyKey = clip.path)
        await("the first frame played again") { player.frame != null }
        assertTrue(player.state.value.positionMs in saved..saved + 1_500, "${player.state.value.positionMs} after $saved")

        player.seekBy(5_000)
        await("the seek") { player.state.value.positionMs >= paused.positionMs + 5_000 }

        player.setSpeed(2f)
        // Timed once playback runs again at the new speed, so the decoder's restart isn't counted.
        val restart = player.state.value.positionMs
        await("playback at the new speed") { player.state.value.positionMs >= restart + 300 }
        val from = player.state.value.positionMs
        val t0 = System.currentTimeMillis()
        await("two seconds of the clip at double speed") { player.state.value.positionMs >= from + 2_000 }
        assertTrue(System.currentTimeMillis() - t0 < 1_900, "2 s of media took ${System.currentTimeMillis() - t0} ms")
        assertEquals(2f, player.state.value.speed)
        player.stop()
    }

    @Test
    fun `each frame keeps to its own due time, so the picture ends in the clip's length at 1x and half of it at 2x`() {
        val wide = picture("wide.mp4", "854x480", 6)
        val player = koin.get<DesktopPlayer>()
        for (speed in listOf(1f, 2f)) {
            player.play(url = wide.path, title = "Wide", key = "wide $speed")
            player.setSpeed(speed)
            await("the first frame") { player.state.value.positionMs > 0 }
            val t0 = System.currentTimeMillis()
            await("the end", timeoutMs = 30_000) { player.state.value.ended }
            val ratio = (System.currentTimeMillis() - t0) * speed / 6_000
            assertTrue(ratio in 0.85..1.1, "at ${speed}x the picture took $ratio of the clip's length")
        }
        player.stop()
    }

    @Test
    fun `ten seeks and three speed changes while a 720p clip plays each go on from the chosen position`() {
        val hd = picture("hd.mp4", "1280x720", 10)
        val player = koin.get<DesktopPlayer>()
        player.play(url = hd.path, title = "HD", key = "hd")
        await("the first frame") { player.state.value.positionMs > 0 }
        fun goesOnFrom(what: String, from: Long) = await("$what, playing on from $from") {
            with(player.state.value) { playing && positionMs in from + 300..from + 3_000 }
        }
        for (i in 0 until 10) {
            // Lands at different points of a frame; the targets are 5 s apart, so an old position shows.
            Thread.sleep(i * 13L % 41)
            val to = if (i % 2 == 0) 1_000L + i * 100 else 6_000L + i * 100
            player.seekTo(to)
            goesOnFrom("seek ${i + 1}", to)
        }
        for (speed in listOf(2f, 0.5f, 1f)) {
            val from = player.state.value.positionMs
            player.setSpeed(speed)
            goesOnFrom("speed $speed", from)
        }
        // The clip plays on to its last second before it ends, rather than ending at once or freezing.
        await("the last second playing", timeoutMs = 30_000) { with(player.state.value) { playing && positionMs >= 9_000 } }
        await("the end") { player.state.value.ended }
        player.stop()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a video without artwork shows its picture once frames arrive`() = runComposeUiTest {
        val player = koin.get<DesktopPlayer>()
        setContent { VideoSurface(player, artwork = null, Modifier.size(160.dp, 120.dp).testTag("video")) }
        waitForIdle()
        player.play(url = clip.path, title = "Clip", key = "surface")
        waitUntil(timeoutMillis = 15_000) {
            val pixels = onNodeWithTag("video").captureToImage().toPixelMap()
            (0 until pixels.width step 8).any { x -> (0 until pixels.height step 8).any { y -> pixels[x, y] != Color.Black } }
        }
        player.stop()
    }

    @Test
    fun `QT_SNAPSHOT writes one PNG frame of the picture's size`() {
        val png = File(dir, "frame.png")
        val player = DesktopPlayer(snapshot = png.path)
        player.play(url = clip.path, title = "Clip", key = "snapshot")
        await("the snapshot") { png.exists() && runCatching { ImageIO.read(png) }.getOrNull() != null }
        val image = ImageIO.read(png)
        assertEquals(320 to 240, image.width to image.height)
        player.release()
    }

    @Test
    fun `DesktopMusic plays a two-track queue and moves to the second at the end of the first`() {
        val player = koin.get<DesktopPlayer>()
        koin.get<DesktopMusic>().play(listOf(first, second), 0)
        await("the first track") { player.state.value.key == first.url && player.state.value.positionMs > 0 }
        assertFalse(player.state.value.isVideo)
        await("the second track", timeoutMs = 20_000) { player.state.value.key == second.url && player.state.value.playing }
        player.stop()
    }

    @Test
    fun `a track picked while the one before is still being looked up is the one that plays`() = runBlocking {
        val player = koin.get<DesktopPlayer>()
        val media = koin.get<MediaRepository>()
        val lookingUp = CompletableDeferred<Unit>()
        // The first track's lookup lasts until it is cancelled, so the next pick lands in the middle of it.
        val music = DesktopMusic(player, object : MediaRepository by media {
            override suspend fun details(url: String, forceRefresh: Boolean): VideoDetails =
                if (url == first.url) { lookingUp.complete(Unit); awaitCancellation() } else media.details(url, forceRefresh)
        })
        music.play(listOf(first, second), 0)
        lookingUp.await()
        music.play(listOf(second, first), 0)
        await("the track picked last") { player.state.value.key == second.url && player.state.value.positionMs > 0 }
        player.stop()
    }

    @Test
    fun `a file ffmpeg can't read shows an error and is not saved as finished, as video or as audio`() {
        val bad = File(dir, "bad.mp4").apply { writeText("not a clip") }
        val player = koin.get<DesktopPlayer>()
        for (video in listOf(true, false)) {
            player.play(url = bad.path, title = "Bad", key = "bad $video", isVideo = video)
            await("the error") { player.state.value.error != null }
            assertFalse(player.state.value.ended)
        }
        player.stop()
    }
}
