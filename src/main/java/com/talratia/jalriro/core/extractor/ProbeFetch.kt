/*
 * Requests only the first 64 KiB of a candidate and turns the reply into a Probed: mime type,
 * total size and an MP4 duration read from those bytes. A failed status or any thrown error yields
 * null.
 */
package com.talratia.jalriro.core.extractor

import okhttp3.Request

private class ProbeFetch(
    private val candidate: StreamCandidate,
    private val resolver: StreamResolver,
    private val headers: Map<String, String>,
) {
    operator fun invoke(): StreamResolver.Probed? = runCatching {
        // Caller headers are applied after Range, so a Range among them replaces this one.
        val req = Request.Builder().url(candidate.url)
            .header("Range", "bytes=0-${(64 * 1024) - 1}")
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()
        resolver.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@use null
            // For example, 'bytes 0-65535/1048576' gives 1048576; without that header, the body
            // length is used, which may be -1.
            val total = r.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
                ?: r.body.contentLength()
            val head = r.body.source().let { src ->
                src.request(64 * 1024L)
                // The buffer is copied so the source is not consumed, and at most 64 KiB is taken.
                src.buffer.copy().readByteArray(minOf(src.buffer.size, 64L * 1024))
            }
            StreamResolver.Probed(
                candidate,
                r.header("Content-Type").orEmpty(),
                total,
                StreamResolver.mp4DurationSec(head),
            )
        }
    }.getOrNull()
}
