/*
 * Plays a media URL by running two ffmpeg child processes: one pipes raw 16-bit stereo PCM into a
 * Java Sound line, and the other pipes BMP frames that are decoded into Compose images. The public
 * controls (play, pause, seek, speed and stop) all lead into startSession, which tears down the
 * running job and processes and relaunches them from a given position, because the pipelines
 * cannot be paused or retimed in place. Shared state lives in a StateFlow of DesktopPlayback and
 * in volatile fields for the current URLs, job, processes and audio line. Both the caller's thread
 * and IO coroutines write these fields. Watch position is read from and written to the history
 * repository, gated by the playHistory and resumePlayback settings.
 */
package com.talratia.jalriro.desktop.player

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.talratia.jalriro.core.common.MediaProbe
import com.talratia.jalriro.core.common.QtLog
import com.talratia.jalriro.core.common.Tools
import com.talratia.jalriro.core.data.PlaybackHistoryRepository
import com.talratia.jalriro.core.data.SettingsRepository
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine
import kotlin.math.log10
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * In-app desktop player (Compose-canvas video + separate audio) that plays and saves
 * watch history.
 */
class DesktopPlayer(
    private val history: PlaybackHistoryRepository? = null,
    private val settings: SettingsRepository? = null,
    /** QT_SNAPSHOT: a PNG path; when set, a session writes one frame there instead of playing. */
    private val snapshot: String? = System.getenv("QT_SNAPSHOT"),
) {
    /**
     * SupervisorJob keeps one failed save or playback coroutine from cancelling the others, and
     * the IO dispatcher is used because the work blocks on process pipes and audio writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val _state = MutableStateFlow(DesktopPlayback())
    val state: StateFlow<DesktopPlayback> = _state

    /** Optional callback invoked when playback of an item finishes naturally. */
    var onEnded: (() -> Unit)? = null

    /** repo key + last save time for this session. */
    @Volatile private var historyKey: String? = null
    /**
     * Wall-clock time of the last history write; saveProgress uses it to throttle non-forced saves
     * to one per 5 seconds.
     */
    @Volatile private var lastSaved = 0L

    /** Bumps whenever [frame] changes (a fresh frame, or none); consumed to trigger recompositions. */
    val frameTick = mutableIntStateOf(0)
    /** The latest decoded video frame. */
    @Volatile var frame: ImageBitmap? = null
        private set

    val available = true

    /**
     * The source is kept so startSession can restart the pipelines after a seek, speed change or
     * resume without the caller passing it again.
     */
    @Volatile private var currentUrl: String? = null
    @Volatile private var currentAudioUrl: String? = null
    @Volatile private var currentUserAgent: String? = null

    /**
     * Job running the current session; each startSession replaces it and stopProcesses cancels it.
     */
    @Volatile private var playJob: Job? = null
    @Volatile private var videoProc: Process? = null
    @Volatile internal var audioProc: Process? = null
    /**
     * Held so volume changes can reach the live line and so stopProcesses can stop it from another
     * thread.
     */
    @Volatile internal var audioLine: SourceDataLine? = null

    fun play(
        url: String,
        title: String,
        key: String,
        audioUrl: String? = null,
        isVideo: Boolean = true,
        subtitle: String = "",
        artwork: String? = null,
        startMs: Long = 0,
        durationMs: Long = 0,
        userAgent: String? = null,
        historyKey: String? = null,
    ) {
        // The outgoing item's position is saved before its processes are killed, while historyKey
        // and state still describe it; in the other order the new item would be recorded instead.
        saveProgress()
        stopProcesses()
        frame = null
        frameTick.intValue++

        this.historyKey = historyKey
        currentUrl = url
        currentAudioUrl = audioUrl
        currentUserAgent = userAgent

        // State is fresh for each item, but volume and muted carry over from the previous item,
        // and speed resets to 1.
        _state.value = DesktopPlayback(
            playing = true,
            isVideo = isVideo,
            title = title,
            subtitle = subtitle,
            artwork = artwork,
            key = key,
            durationMs = durationMs.coerceAtLeast(0),
            volume = _state.value.volume,
            muted = _state.value.muted,
            speed = 1f,
        )

        // Started only once it is stored: its startSession stores the session's job in playJob,
        // which this assignment must not overwrite, or that session could never be cancelled.
        playJob = scope.launch(start = CoroutineStart.LAZY) {
            val resolved = settings?.current()
            // Resume applies only when there is a history key and history is enabled, or when no
            // settings repository is present.
            val shouldResume = historyKey != null && (resolved == null || resolved.playHistory)
            // An explicit startMs always wins; otherwise a saved position is looked up. Entries
            // within 5 seconds of their end count as finished: with duration 600000 and position
            // 597000, 597000 >= 595000 holds, so playback starts at 0.
            val savedMs = when {
                startMs != 0L -> startMs
                !shouldResume -> startMs
                resolved != null && !resolved.resumePlayback -> startMs
                else -> history?.all()?.firstOrNull { it.key == historyKey }
                    ?.takeIf { !(it.durationMs > 0 && it.positionMs >= it.durationMs - 5_000) }
                    ?.positionMs ?: 0L
            }
            val startAt = savedMs
            if (shouldResume) {
                // Records the item in history right away at its start position, so it appears
                // before any progress is saved.
                history?.save(
                    key = historyKey!!,
                    title = title,
                    positionMs = startAt,
                    durationMs = durationMs.coerceAtLeast(0),
                    opened = true,
                    thumbnail = artwork,
                    uploader = subtitle,
                )
            }
            startSession(startAt)
        }
        playJob?.start()
    }

    @Synchronized
    private fun startSession(startMs: Long) {
        // Any earlier session is stopped first, so only one pair of ffmpeg processes and one audio
        // line exist at a time. play()'s coroutine and a caller's seek or speed change can start
        // sessions at once, so each stops and stores under the player's lock, and none is lost.
        stopProcesses()
        val url = currentUrl ?: return
        val audioUrl = currentAudioUrl
        val ua = currentUserAgent
        val isVideo = _state.value.isVideo
        // Speed is clamped to 0.25..2 because it feeds both atempo and setpts below; 3f becomes 2.
        val speed = _state.value.speed.coerceIn(0.25f, 2f)

        playJob = scope.launch {
            try {
                _state.update { it.copy(playing = true, ended = false, positionMs = startMs, error = null) }

                // Resolve duration + source dimensions via ffprobe.
                var durMs = _state.value.durationMs
                var srcW = _state.value.videoWidth
                var srcH = _state.value.videoHeight
                // ffprobe runs only when the duration is unknown or, for video, the source size is
                // unknown; probe results of zero leave the earlier values in place.
                if (durMs <= 0 || (isVideo && (srcW <= 0 || srcH <= 0))) {
                    val probed = probeMedia(url, ua)
                    probed.first.takeIf { it > 0 }?.let { durMs = it }
                    if (probed.second > 0 && probed.third > 0) { srcW = probed.second; srcH = probed.third }
                    _state.update { it.copy(durationMs = durMs, videoWidth = srcW, videoHeight = srcH) }
                }

                // Output size: fit to a sane max while keeping aspect; even dims.
                val (outW, outH) = if (isVideo) {
                    // Fits the source inside 1280x720 without upscaling and rounds each side down
                    // to an even number: 1920x1080 gives scale 0.667 and 1280x720, while 1000x563
                    // keeps scale 1 and becomes 1000x562. An unknown size falls back to 854x480,
                    // and audio gets 0x0.
                    if (srcW > 0 && srcH > 0) {
                        val scale = min(1280.0 / srcW, 720.0 / srcH).coerceAtMost(1.0)
                        val w = ((srcW * scale).toInt() / 2 * 2).coerceAtLeast(160)
                        val h = ((srcH * scale).toInt() / 2 * 2).coerceAtLeast(90)
                        w to h
                    } else 854 to 480
                } else 0 to 0

                // If probing found no dimensions, the output size is published so the UI still has
                // an aspect ratio.
                if (isVideo && (_state.value.videoWidth <= 0 || _state.value.videoHeight <= 0)) {
                    _state.update { it.copy(videoWidth = outW, videoHeight = outH) }
                }

                val fps = 24
                // ffmpeg -ss takes seconds, and Locale.US forces a dot as the decimal sign; for
                // example, 65432 ms becomes "65.432".
                val ss = String.format(Locale.US, "%.3f", startMs / 1000.0)
                // With QT_SNAPSHOT set, no audio job runs and the video job emits a single PNG
                // frame instead of a stream.
                val isSnapshot = snapshot != null

                // ---- Audio job ----
                // DesktopPlayerAudioJob decodes to PCM for Java Sound; without an audio device it
                // drains the PCM at real-time pace, so playback and the position still advance.
                val audioJob: Job? = if (!isSnapshot) launch(Dispatchers.IO) {
                    with(DesktopPlayerAudioJob(audioUrl, url, this@DesktopPlayer, isVideo, speed, ua, startMs, ss)) { play() }
                } else null

                // ---- Video job ----
                val videoJob: Job? = if (isVideo) launch(Dispatchers.IO) {
                    val snapshotMode = isSnapshot
                    val isHttp = url.startsWith("http")
                    val vCmd: List<String>
                    if (snapshotMode) {
                        vCmd = listOf(
                            Tools.ffmpeg, "-hide_banner", "-loglevel", "error", "-nostdin",
                            "-ss", ss,
                            "-i", url, "-an", "-sn", "-dn",
                            "-frames:v", "1",
                            "-vf", "scale=$outW:$outH",
                            "-f", "image2pipe", "-c:v", "png", "pipe:1",
                        )
                    } else {
                        vCmd = buildList {
                            addAll(listOf(Tools.ffmpeg, "-hide_banner", "-loglevel", "error", "-nostdin"))
                            add("-ss"); add(ss)
                            // Only HTTP inputs get the user agent and reconnect flags.
                            if (isHttp) {
                                if (ua != null) { add("-user_agent"); add(ua) }
                                addAll(listOf("-reconnect", "1", "-reconnect_streamed", "1", "-reconnect_delay_max", "5"))
                            }
                            // setpts=PTS/speed retimes the frames for the chosen speed. The frames
                            // are then scaled to the computed output size and emitted at a fixed
                            // fps as back-to-back BMP images on stdout.
                            addAll(listOf(
                                "-i", url, "-an", "-sn", "-dn",
                                "-vf", "setpts=PTS/$speed,scale=$outW:$outH",
                                "-r", "$fps", "-f", "image2pipe", "-c:v", "bmp", "pipe:1",
                            ))
                        }
                    }
                    // This session's own process: by the time its finally runs, videoProc may
                    // already hold the next session's.
                    var own: Process? = null
                    try {
                        val vp = ProcessBuilder(vCmd).start()
                        own = vp
                        videoProc = vp
                        val drainErr = launch(Dispatchers.IO) { vp.errorStream.bufferedReader().forEachLine { /* drain */ } }
                        // 1000/24 gives about 41.67 ms per frame; frame n is due n x 41.67 ms after
                        // the loop started, so the time spent reading and decoding is not added.
                        val frameTime = 1000.0 / fps
                        if (snapshotMode) {
                            // Reads the whole output because exactly one frame is requested, and
                            // writes it to the QT_SNAPSHOT path.
                            val bytes = vp.inputStream.readBytes()
                            java.io.File(snapshot!!).writeBytes(bytes)
                            val bmp = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes))
                            frame = bmp?.toComposeImageBitmap()
                            frameTick.intValue++
                        } else {
                            val input = java.io.DataInputStream(vp.inputStream.buffered())
                            val header = ByteArray(14)
                            var frames = 0L
                            val loopStart = System.currentTimeMillis()
                            while (isActive) {
                                // Each BMP starts with a 14-byte file header; bytes 2..5 hold the total size (little-endian).
                                input.readFully(header)
                                // Builds the little-endian 32-bit size. A value of 14 or less
                                // means no image data follows, so the loop ends.
                                val size = (header[2].toInt() and 0xFF) or
                                    ((header[3].toInt() and 0xFF) shl 8) or
                                    ((header[4].toInt() and 0xFF) shl 16) or
                                    ((header[5].toInt() and 0xFF) shl 24)
                                if (size <= header.size) break
                                // copyOf keeps the 14 header bytes already read and pads the array
                                // to size, and readFully fills in the rest so ImageIO sees a
                                // complete BMP. readFully throws EOFException when ffmpeg ends,
                                // and the catch below treats that as the end of the video.
                                val data = header.copyOf(size)
                                input.readFully(data, header.size, size - header.size)
                                val bmp = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(data)) ?: break
                                frame = bmp.toComposeImageBitmap()
                                // Bumping the tick after assigning frame lets Compose readers of
                                // frameTick recompose and pick up the new bitmap.
                                frameTick.intValue++
                                // The position follows the frames shown: 48 frames at 24 fps and
                                // speed 1 put a session started at 10000 ms at 12000 ms. A
                                // cancelled session leaves the position to the next one.
                                if (!isActive) break
                                frames++
                                _state.update { it.copy(buffering = false, positionMs = startMs + (frames * 1000 / fps * speed).toLong()) }
                                saveProgress(false)
                                delay((loopStart + frames * frameTime).toLong() - System.currentTimeMillis())
                            }
                        }
                        drainErr.cancel()
                    } catch (t: Throwable) {
                        // A clean end of the stream ends the video job; other failures are shown
                        // as an error, so the session is not treated as finished.
                        if (isActive && (t !is java.io.EOFException || own?.waitFor() != 0)) {
                            QtLog.w(TAG, "Video playback error", t)
                            _state.update { it.copy(playing = false, error = "Couldn't play this media") }
                        }
                    } finally {
                        runCatching { own?.destroyForcibly() }
                        if (videoProc === own) videoProc = null
                    }
                } else null

                // Wait for jobs; video is primary (audio will close when playback ends).
                videoJob?.join()
                // For video, the video stream defines the end, so leftover audio is cancelled;
                // audio-only playback waits for the audio job instead.
                if (isVideo) {
                    audioJob?.cancel()
                } else {
                    audioJob?.join()
                }

                // Only a session that ended by itself while still marked playing counts as
                // finished; cancellations from seek, pause or stop skip this block.
                if (isActive && _state.value.playing) {
                    _state.update { it.copy(playing = false, ended = true, positionMs = if (it.durationMs > 0) it.durationMs else it.positionMs) }
                    saveProgress(now = true)
                    // The end-of-playback callback runs on the AWT event thread.
                    onEnded?.let { cb -> java.awt.EventQueue.invokeLater { cb() } }
                }
            } catch (_: CancellationException) {
                // expected
            } catch (t: Throwable) {
                // Other failures show up as an error message in state instead of propagating.
                QtLog.w(TAG, "Playback error", t)
                _state.update { it.copy(playing = false, error = "Couldn't play this media") }
            }
        }
    }

    /** Uses ffprobe to read duration + video dimensions. Returns (durationMs, w, h). */
    private fun probeMedia(url: String, ua: String?): Triple<Long, Int, Int> {
        // Any exception yields (0, 0, 0), which startSession treats as unknown values.
        return try {
            // For local files, the duration comes from MediaProbe and the width and height come
            // from ffprobe's "WxH" csv output; for example, "1920x1080" splits into [1920, 1080].
            if (!url.startsWith("http")) {
                val durSec = MediaProbe.durationSec(url)
                val cmd = listOf(
                    Tools.ffprobe, "-v", "error",
                    "-select_streams", "v:0",
                    "-show_entries", "stream=width,height",
                    "-of", "csv=p=0:s=x",
                    url,
                )
                val pb = ProcessBuilder(cmd).redirectErrorStream(true)
                val p = pb.start()
                if (!p.waitFor(6, TimeUnit.SECONDS)) p.destroyForcibly()
                val txt = p.inputStream.bufferedReader().readText().trim()
                val parts = txt.lineSequence().firstOrNull { it.contains("x") }?.split('x')?.mapNotNull { it.toIntOrNull() }
                return Triple((durSec * 1000).toLong().coerceAtLeast(0), parts?.getOrNull(0) ?: 0, parts?.getOrNull(1) ?: 0)
            }
            // HTTP
            val cmd = buildList {
                addAll(listOf(Tools.ffprobe, "-v", "error"))
                if (ua != null) { add("-user_agent"); add(ua) }
                // HTTP sources use a single ffprobe call that prints key=value lines for the
                // format duration and the stream sizes.
                addAll(listOf("-show_entries", "format=duration:stream=width,height", "-of", "default=noprint_wrappers=1", url))
            }
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            if (!p.waitFor(8, TimeUnit.SECONDS)) p.destroyForcibly()
            val lines = p.inputStream.bufferedReader().readLines()
            var w = 0; var h = 0; var d = 0L
            // Later matching lines overwrite earlier ones, so with several streams the last width
            // and height win; an unparseable width or height keeps the previous value.
            for (l in lines) {
                when {
                    l.startsWith("width=") -> w = l.substringAfter('=').toIntOrNull() ?: w
                    l.startsWith("height=") -> h = l.substringAfter('=').toIntOrNull() ?: h
                    l.startsWith("duration=") -> d = ((l.substringAfter('=').toDoubleOrNull() ?: 0.0) * 1000).toLong()
                }
            }
            Triple(d, w, h)
        } catch (_: Throwable) { Triple(0L, 0, 0) }
    }

    /**
     * Cancels the job first, then closes the audio line and kills both processes directly, because
     * blocking stream reads inside the jobs do not react to coroutine cancellation alone.
     */
    @Synchronized
    private fun stopProcesses() {
        playJob?.cancel()
        playJob = null
        runCatching { audioLine?.stop(); audioLine?.close() }
        audioLine = null
        runCatching { videoProc?.destroyForcibly() }
        videoProc = null
        runCatching { audioProc?.destroyForcibly() }
        audioProc = null
    }

    /**
     * An ended session restarts from 0; otherwise this toggles between pause and resume.
     */
    fun togglePlay() {
        val s = _state.value
        if (!s.active) return
        when {
            s.ended -> startSession(0)
            s.playing -> pause()
            else -> resume()
        }
    }

    fun pause() {
        if (!_state.value.playing) return
        // Saves before stopping so the recorded position is the last one reached.
        saveProgress(now = true)
        stopProcesses()
        _state.update { it.copy(playing = false) }
    }

    fun resume() {
        // Restarts only a session that is active but not playing, and an ended session restarts at
        // 0.
        if (!_state.value.playing && _state.value.active) {
            val startAt = if (_state.value.ended) 0L else _state.value.positionMs
            startSession(startAt)
            return
        }
    }

    fun seekTo(ms: Long) {
        val d = _state.value.durationMs
        // The position is clamped to [0, duration] when the duration is known, and otherwise only
        // to non-negative values: with duration 60000, a seek to 75000 becomes 60000.
        val clamped = if (d > 0) ms.coerceIn(0, d) else ms.coerceAtLeast(0)
        _state.update { it.copy(ended = false, positionMs = clamped) }
        // While not playing, only the stored position moves, and it is used as the start point of
        // the next session.
        if (_state.value.playing) startSession(clamped)
    }

    /**
     * For example, positionMs 30000 with deltaMs -10000 seeks to 20000.
     */
    fun seekBy(deltaMs: Long) = seekTo(_state.value.positionMs + deltaMs)

    fun setVolume(v: Int) {
        // Volume is a percentage from 0 to 150, and changing it also unmutes.
        val clamped = v.coerceIn(0, 150)
        _state.update { it.copy(volume = clamped, muted = false) }
        audioLine?.let { applyVolumeToLine(it) }
    }

    fun toggleMute() {
        val m = !_state.value.muted
        _state.update { it.copy(muted = m) }
        audioLine?.let { applyVolumeToLine(it) }
    }

    /**
     * Maps the percentage to decibels as 20*log10(volume/100): 100 gives 0 dB, 50 about -6 dB and
     * 150 about +3.5 dB, all clamped to the control's range. Muted or zero volume uses the
     * control's minimum. Lines without MASTER_GAIN are left unchanged.
     */
    internal fun applyVolumeToLine(line: SourceDataLine) {
        runCatching {
            if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                val ctrl = line.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
                val s = _state.value
                if (s.muted || s.volume <= 0) {
                    ctrl.value = ctrl.minimum
                } else {
                    val linear = (s.volume / 100.0)
                    val db = (20.0 * log10(linear)).toFloat().coerceIn(ctrl.minimum, ctrl.maximum)
                    ctrl.value = db
                }
            }
        }
    }

    fun setSpeed(speed: Float) {
        // Speed is stored unclamped here; startSession clamps it to 0.25..2 when it builds the
        // filters.
        _state.update { it.copy(speed = speed) }
        if (_state.value.playing) startSession(_state.value.positionMs)
    }

    /**
     * Nothing is saved without a history key or with a zero position. Forced saves (now = true,
     * which is also the default) always write; other saves need 5000 ms since the last write.
     * State is captured before the launch, so the coroutine saves the position as it was at call
     * time.
     */
    internal fun saveProgress(now: Boolean = true) {
        val key = historyKey ?: return
        val s = _state.value
        if (s.positionMs <= 0) return
        val t = System.currentTimeMillis()
        if (!now && t - lastSaved < 5000) return
        lastSaved = t
        scope.launch {
            val resolved = settings?.current()
            if (resolved != null && !resolved.playHistory) return@launch
            history?.save(
                key, s.title, s.positionMs, s.durationMs,
                thumbnail = s.artwork, uploader = s.subtitle,
            )
        }
    }

    fun stop() {
        // Saves before clearing historyKey, because saveProgress needs the key.
        saveProgress(now = true)
        historyKey = null
        currentUrl = null
        currentAudioUrl = null
        stopProcesses()
        frame = null
        frameTick.intValue++
        // Resets to an empty state, keeping only volume and mute.
        _state.update {
            DesktopPlayback(volume = it.volume, muted = it.muted)
        }
    }

    fun release() {
        // The save blocks the calling thread so the write finishes before the processes are
        // stopped; any failure is swallowed.
        historyKey?.let { key ->
            val s = _state.value
            if (s.positionMs > 0) {
                // Best-effort blocking save before shutting down.
                runCatching { runBlocking { history?.save(key, s.title, s.positionMs, s.durationMs) } }
            }
        }
        stopProcesses()
    }

    private companion object {
        const val TAG = "DesktopPlayer"
    }
}
