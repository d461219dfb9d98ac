/*
 * Starts an ffmpeg process that decodes the chosen source into raw 44.1 kHz stereo 16-bit
 * little-endian PCM on its stdout, then copies that stream in 4096-byte chunks to a Java Sound
 * line. The process and the line are stored on the player as audioProc and audioLine. The mute
 * flag is read from the player's _state, and for audio-only playback the position is written back
 * to it. When no line exists or playback is muted, the output is still drained at real-time pace,
 * so the position keeps advancing.
 */
package com.talratia.jalriro.desktop.player

import com.talratia.jalriro.core.common.Tools
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/** Ses pipeline'ı: ffmpeg'den PCM okur → line'a yazar. (reconnect) */
internal class DesktopPlayerAudioJob(
    private val audioUrl: String?, private val url: String, private val player: DesktopPlayer,
    private val isVideo: Boolean, private val speed: Float, private val ua: String?,
    private val startMs: Long, private val startSec: String,
) {
    suspend fun CoroutineScope.play() {
        val p = player
        // The separate audio URL is used when given; otherwise the main URL is decoded with video
        // dropped by -vn.
        val src = if (audioUrl != null) audioUrl else url
        val acmd = buildList {
            add(Tools.ffmpeg)
            addAll(listOf("-hide_banner", "-nostdin", "-loglevel", "quiet"))
            if (src.startsWith("http")) {
                addAll(listOf("-reconnect", "1", "-reconnect_streamed", "1", "-reconnect_delay_max", "5"))
                if (ua != null) addAll(listOf("-user_agent", ua))
            }
            if (startMs > 0) addAll(listOf("-ss", startSec))
            addAll(listOf("-i", src, "-vn"))
            if (speed != 1f) addAll(listOf("-af", "atempo=$speed"))
            addAll(listOf("-ac", "2", "-ar", "44100", "-f", "s16le", "pipe:1"))
        }
        val proc = runCatching { ProcessBuilder(acmd).redirectError(ProcessBuilder.Redirect.DISCARD).start() }.getOrNull() ?: return
        p.audioProc = proc
        // One second of this format is 176400 bytes: 44100 frames times 2 channels times 2 bytes,
        // which is also the line's buffer size.
        val fmt = AudioFormat(44100f, 16, 2, true, false)
        // A line that can't be opened counts as no line, so the real-time drain below takes over.
        val line: SourceDataLine? = runCatching {
            AudioSystem.getSourceDataLine(fmt).also { line -> line.open(fmt, 176400); p.applyVolumeToLine(line); line.start() }
        }.getOrNull()
        p.audioLine = line
        val buf = ByteArray(4096); var bytesPlayed = 0L
        val ins = proc.inputStream
        try {
            while (isActive) {
                // line yoksa veya mute iken: tamponu tüket, gerçek zamanlı hızda bekle
                val n = runCatching { ins.read(buf) }.getOrDefault(-1)
                if (n < 0) {
                    // Audio-only playback ends here, so a failed ffmpeg is shown as an error and
                    // the session is not treated as finished.
                    if (!isVideo && isActive && proc.waitFor() != 0) p._state.update { it.copy(playing = false, error = "Couldn't play this media") }
                    break
                }
                if (line == null || p._state.value.muted) {
                    // Example: a full 4096-byte read waits 4096*1000/176400 = 23 ms, while very
                    // small reads still wait at least 5 ms.
                    delay((n * 1000L / 176400L).coerceAtLeast(5)); bytesPlayed += n
                } else {
                    // write hatası yutulur; saat yine ilerler.
                    runCatching { line.write(buf, 0, n) }
                    bytesPlayed += n
                }
                // pozisyon: okunan bayt miktarından hesaplanır
                if (!isVideo && isActive) {
                    // The PCM is already tempo-scaled, so played time is multiplied by speed:
                    // startMs 10000, 352800 bytes and speed 1.5 give 10000 + 2000*1.5 = 13000.
                    val posMs = startMs + (bytesPlayed * 1000L / 176400L * speed).toLong()
                    p._state.update { it.copy(buffering = false, positionMs = posMs) }; p.saveProgress(false)
                }
            }
        } finally {
            // önce line durdurulup kapatılır, sonra ffmpeg süreci sonlandırılır.
            runCatching { line?.stop(); line?.close() }
            runCatching { if (proc.isAlive) proc.destroyForcibly() }
        }
    }
}
