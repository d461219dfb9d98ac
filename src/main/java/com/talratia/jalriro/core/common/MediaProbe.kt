/*
 * Reads facts about a media file with ffprobe (found through Tools): its length in seconds, the
 * codec of its first video stream and that stream's height. A missing ffprobe, an unreadable file
 * or a probe that takes longer than PROBE_SEC seconds gives the unknown value (-1 or null).
 */
package com.talratia.jalriro.core.common

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.roundToLong

object MediaProbe {
    private const val PROBE_SEC = 15L

    /** Length of [path] in whole seconds (rounded), or -1 when unknown. */
    fun durationSec(path: String): Long =
        probe(path, "-show_entries", "format=duration")
            ?.toDoubleOrNull()?.takeIf { it >= 0 }?.roundToLong() ?: -1

    /** ffprobe's codec name of the first video stream ("h264", "vp9", "av1"...), or null. */
    fun videoCodec(path: String): String? =
        probe(path, "-select_streams", "v:0", "-show_entries", "stream=codec_name")

    /** Height in pixels of the first video stream, or null for audio files and failures. */
    fun videoHeight(path: String): Int? =
        probe(path, "-select_streams", "v:0", "-show_entries", "stream=height")?.toIntOrNull()

    /** Runs ffprobe printing bare values; returns the first non-blank line of its output. */
    private fun probe(path: String, vararg query: String): String? = try {
        val cmd = listOf(Tools.ffprobe, "-v", "error") + query + listOf("-of", "default=nw=1:nk=1", path)
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        // The output is read on its own thread while waiting, so the timeout bounds the whole probe.
        var out = ""
        val reader = thread(isDaemon = true) {
            out = runCatching { p.inputStream.bufferedReader().readText() }.getOrDefault("")
        }
        if (!p.waitFor(PROBE_SEC, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            null
        } else if (p.exitValue() != 0) {
            null
        } else {
            reader.join(TimeUnit.SECONDS.toMillis(PROBE_SEC))
            out.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() && it != "N/A" }
        }
    } catch (e: Exception) {
        QtLog.w("MediaProbe", "ffprobe failed for $path", e)
        null
    }
}
