/*
 * Runs ffmpeg with machine-readable progress on stdout and errors sent to a temporary log. It
 * reads the key=value progress lines and publishes bytes written plus an estimated final size, at
 * most about every 450 ms. A non-zero exit becomes an IOException that carries the end of the log,
 * and cancelling the calling job kills the process.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.common.Tools
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Runs one ffmpeg job, parsing `-progress pipe:1` out_time and total_size into download progress.
 */
internal class FfmpegRun(
    private val args: List<String>,
    private val taskId: Long?,
    private val durationSec: Double?,
    private val engine: DesktopDownloadEngine,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Stderr goes to a file so its tail can be read after exit without a second reader; the
        // finally block deletes it on every path.
        val errLog = File.createTempFile("qt-ffmpeg", ".log")
        val cmd = listOf(
            Tools.ffmpeg, "-hide_banner", "-nostdin", "-y", "-loglevel", "error",
            "-progress", "pipe:1", "-nostats",
        ) + args
        val proc = try {
            // Any IOException from start() is reported as ffmpeg being absent.
            ProcessBuilder(cmd).redirectError(errLog).start()
        } catch (e: IOException) {
            errLog.delete()
            throw IOException("ffmpeg isn't installed. Install it (e.g. 'sudo dnf install ffmpeg' or 'sudo apt install ffmpeg') and tap retry", e)
        }
        // Kill the process if the coroutine is cancelled while ffmpeg is still running.
        @OptIn(InternalCoroutinesApi::class)
        val cancelHandle = coroutineContext.job.invokeOnCompletion(onCancelling = true) { if (proc.isAlive) proc.destroyForcibly() }
        try {
            var outMicros = 0L
            var totalSize = 0L
            var lastPublish = 0L
            // This blocks until ffmpeg closes stdout. Each block of values ends with a "progress"
            // line, so publishing there sees that block's out_time and total_size.
            proc.inputStream.bufferedReader().forEachLine { line ->
                when (line.substringBefore('=')) {
                    "out_time_us", "out_time_ms" -> outMicros = line.substringAfter('=').toLongOrNull() ?: outMicros
                    "total_size" -> totalSize = line.substringAfter('=').toLongOrNull() ?: totalSize
                    "progress" -> if (taskId != null) {
                        val now = System.currentTimeMillis()
                        // Throttle example: after publishing at 1000 ms, a block at 1300 ms is
                        // skipped and one at 1500 ms publishes.
                        if (now - lastPublish > 450) {
                            lastPublish = now
                            // For 30_000_000 µs of a 120 s input, p = 0.25; with 5_000_000 bytes
                            // written, est = 20_000_000. Below 1% done, est is -1.
                            val p = if (durationSec != null && durationSec > 0) {
                                (outMicros / 1_000_000.0 / durationSec).coerceIn(0.0, 1.0)
                            } else 0.0
                            // Estimate the final size from the bytes written so far and the time fraction done.
                            val est = if (p > 0.01) (totalSize / p).toLong() else -1L
                            // The write runs in the engine's scope, so the line loop keeps reading
                            // without waiting for it.
                            engine.scope.launch { engine.dao.updateTransfer(taskId, totalSize, 0L, est, 0L) }
                        }
                    }
                }
            }
            val code = proc.waitFor()
            // If cancellation killed ffmpeg, this throws cancellation instead of reporting the
            // kill's exit code as a failure.
            scope.ensureActive()
            if (code != 0) {
                // Joins the log's last three lines and caps them at 300 characters.
                val tail = errLog.readLines().takeLast(3).joinToString(" ").take(300)
                throw IOException(if (tail.contains("403")) "HTTP 403" else "ffmpeg failed ($code): $tail")
            }
        } finally {
            // Removes the cancel hook, then kills ffmpeg if reading threw while it still ran.
            cancelHandle.dispose()
            if (proc.isAlive) proc.destroyForcibly()
            errLog.delete()
        }
    }
}
