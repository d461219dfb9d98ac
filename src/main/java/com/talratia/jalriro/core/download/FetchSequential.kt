/*
 * Downloads a URL as one stream into the part file. It resumes from the file's current length with
 * a Range request and retries IO failures with growing delays.
 */
package com.talratia.jalriro.core.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun DesktopDownloadEngine.fetchSequential(
    part: File,
    counter: AtomicLong,
    url: String,
    headers: Map<String, String>,
) = withContext(Dispatchers.IO) {
    var attempt = 0
    while (true) {
        // Each retry re-reads the file length, so bytes written before a failure are kept.
        val resumeAt = if (part.exists()) part.length() else 0L
        counter.set(resumeAt)
        try {
            val request = request(url, headers).apply {
                if (resumeAt > 0L) header("Range", "bytes=$resumeAt-")
            }.build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw HttpStatusException(response.code)
                // 206 means the server honoured the Range header, so the existing data is kept
                val append = response.code == 206
                // A plain 200 resends the whole body, so the file is overwritten and progress
                // restarts at zero.
                if (!append) counter.set(0L)
                FileOutputStream(part, append).use { out ->
                    val input = response.body.byteStream()
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        counter.addAndGet(read.toLong())
                        // Checking cancellation after every buffer stops a cancelled job
                        // mid-stream.
                        ensureActive()
                    }
                }
            }
            return@withContext
        } catch (x: HttpStatusException) {
            // HTTP status errors are not retried.
            throw x
        } catch (x: IOException) {
            attempt++
            if (attempt > 5) throw x
            // Waits 1s, then 2s, up to 5s; the sixth failure is rethrown.
            delay(1_000L * attempt)
        }
    }
}
