/*
 * Downloads a media entry into local part files, either by fetching it directly over HTTP with
 * OkHttp or by building ffmpeg argument lists for HLS and clip jobs. On the HTTP path, probe asks
 * for byte 0 to learn the total size and whether ranges are honoured. fetchRange then writes one
 * byte range at its own file offsets, with retries, and fetchSequential streams the whole body
 * when ranges are not offered. Both report progress by adding to a shared AtomicLong. hls and clip
 * build their input options through inputArgs and pass them to ffmpeg with an expected duration
 * and the entry id.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.database.DownloadEntity
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Desktop [DownloadManager] that fetches progressive sources over OkHttp and uses
 * ffmpeg for HLS and clip downloads.
 */
class DesktopDownloadEngine(
    private val appScope: CoroutineScope,
    private val http: OkHttpClient,
) : DownloadManager {

    // ── PROGRESSIVE ────────────────────────────────────────────────────

    /**
     * Requests the first byte. Returns the total size (-1 if unknown) and whether
     * the server answered with a ranged (206) response.
     */
    private suspend fun probe(url: String, headers: Map<String, String>): Pair<Long, Boolean> = withContext(Dispatchers.IO) {
        // A one-byte Range request: a 206 reply means ranges work, and the size is read after the
        // slash, so "bytes 0-0/5000" gives 5000; a missing or non-numeric total gives -1.
        http.newCall(request(url, headers).header("Range", "bytes=0-0").build()).execute().use { r ->
            when {
                r.code == 206 ->
                    (r.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: -1L) to true
                // A plain success means the Range header was ignored, so the size is the body's
                // Content-Length, which is -1 when the server does not send one.
                r.isSuccessful -> r.body.contentLength() to false
                else -> throw HttpStatusException(r.code)
            }
        }
    }

    /**
     * Streams [range] from [url] into [part] at the matching file offsets.
     * Resumes within the range with a follow-up Range request on transient errors;
     * reports bytes via [counter]. Non-206 responses propagate as [HttpStatusException].
     */
    private suspend fun fetchRange(
        url: String,
        headers: Map<String, String>,
        part: File,
        range: LongRange,
        counter: AtomicLong,
    ) {
        // pos is the next absolute offset to write and survives reconnects, so for range 0..999 a
        // failure after 400 bytes retries with bytes=400-999.
        var pos = range.first
        // Counts IOException failures across the whole call.
        var attempt = 0
        while (pos <= range.last) {
            currentCoroutineContext().ensureActive()
            try {
                val req = request(url, headers).header("Range", "bytes=$pos-${range.last}").build()
                http.newCall(req).execute().use { r ->
                    if (r.code != 206) throw HttpStatusException(r.code)
                    // "rw" creates the file if it is missing and leaves bytes outside this range
                    // untouched, so several ranges can fill one part file.
                    RandomAccessFile(part, "rw").use { raf ->
                        val ch = raf.channel
                        val buf = ByteArray(64 * 1024)
                        val input = r.body.byteStream()
                        while (pos <= range.last) {
                            val n = input.read(buf)
                            // If the body ends before range.last, the outer loop sends a new
                            // request starting from pos.
                            if (n < 0) break
                            ch.write(ByteBuffer.wrap(buf, 0, n), pos)
                            pos += n
                            counter.addAndGet(n.toLong())
                            // Checking cancellation after every chunk stops a cancelled job within
                            // one 64 KiB read.
                            currentCoroutineContext().ensureActive()
                        }
                    }
                }
            } catch (e: HttpStatusException) {
                // Status failures are rethrown at once and never go through the retry branch.
                throw e
            } catch (e: IOException) {
                // The sixth failure is rethrown; before that the waits grow 1 s, 2 s, 3 s, 4 s, 5
                // s.
                if (++attempt > 5) throw e
                delay(1000L * attempt)
            }
        }
    }

    /** Fallback when the server lacks range support: sequential stream. */
    private suspend fun fetchSequential(
        url: String,
        headers: Map<String, String>,
        part: File,
        counter: AtomicLong,
    ) = withContext(Dispatchers.IO) {
        // outputStream truncates the file, so every call starts writing again from offset 0.
        part.parent?.let { File(it).mkdirs() }
        http.newCall(request(url, headers).build()).execute().use { r ->
            if (!r.isSuccessful) throw HttpStatusException(r.code)
            r.body.byteStream().use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        counter.addAndGet(n.toLong())
                        currentCoroutineContext().ensureActive()
                    }
                }
            }
        }
    }

    private fun request(url: String, headers: Map<String, String>): Request.Builder {
        val b = Request.Builder().url(url)
        for ((k, v) in headers) b.header(k, v)
        // Caller headers are kept; the default agent is added only when no key matches User-Agent,
        // ignoring case.
        if (headers.keys.none { it.equals("User-Agent", true) }) {
            b.header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0")
        }
        return b
    }

    // ── HLS + CLIP via ffmpeg ──────────────────────────────────────────

    private suspend fun hls(e: DownloadEntity): File {
        val out = File(partBase(e.id) + ".hls.mp4")
        val args = buildList {
            addAll(inputArgs(e.url, headersOf(e)))
            e.audioUrl?.let {
                addAll(inputArgs(it, headersOf(e)))
                // With a separate audio URL, video comes from input 0 and audio from input 1; the
                // trailing ? lets ffmpeg go on when that stream is absent.
                addAll(listOf("-map", "0:v:0?", "-map", "1:a:0?"))
            }
            // Stream copy; ADTS AAC is converted for the MP4 container.
            addAll(listOf("-c", "copy", "-bsf:a", "aac_adtstoasc", out.path))
        }
        ffmpeg(args, e.durationSec, e.id)
        return out
    }

    private suspend fun clip(e: DownloadEntity): File {
        val ext = File(e.filePath).extension.ifBlank { "mp4" }
        // The extension comes from filePath and defaults to mp4; extractAudio switches the output
        // to mka.
        val out = File(partBase(e.id) + ".clip." + if (e.extractAudio) "mka" else ext)
        // Milliseconds become seconds with three decimals, and Locale.US keeps the decimal point,
        // so 90500 becomes "90.500".
        val from = String.format(Locale.US, "%.3f", e.clipStartMs / 1000.0)
        val to = String.format(Locale.US, "%.3f", e.clipEndMs / 1000.0)

        val args = buildList {
            // Input-side seeking: the time range is given before each -i.
            addAll(listOf("-ss", from, "-to", to))
            addAll(inputArgs(e.url, headersOf(e)))
            e.audioUrl?.let {
                // The seek is repeated because -ss and -to apply only to the input that follows
                // them.
                addAll(listOf("-ss", from, "-to", to))
                addAll(inputArgs(it, headersOf(e)))
                addAll(listOf("-map", "0:v:0?", "-map", "1:a:0?"))
            }
            addAll(listOf("-c", "copy", "-avoid_negative_ts", "make_zero", out.path))
        }
        // The expected length is the clip span, so 90500 to 120000 ms gives 29.5 s.
        val durationSec = (e.clipEndMs - e.clipStartMs) / 1000.0
        ffmpeg(args, durationSec, e.id)
        return out
    }

    private fun inputArgs(url: String, headers: Map<String, String>): List<String> = buildList {
        // Uses the caller's User-Agent value, matched ignoring case, or the same fallback string
        // as request.
        val ua = headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
            ?: "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0"
        add("-user_agent"); add(ua)
        val rest = headers.filterKeys { !it.equals("User-Agent", true) }
        if (rest.isNotEmpty()) {
            add("-headers")
            // ffmpeg takes every extra header in one -headers string, each ending in CRLF, for
            // example "Referer: a\r\nCookie: b\r\n".
            add(rest.entries.joinToString("") { "${it.key}: ${it.value}\r\n" })
        }
        // The options are placed before -i because ffmpeg applies input options to the next input
        // only.
        add("-i"); add(url)
    }
}
