/*
 * Downloads a candidate URL's body as text through the resolver's client, giving null on any
 * non-success status or thrown error.
 */
package com.talratia.jalriro.core.extractor

import okhttp3.Request

private class DirectFetch(
    val candidate: StreamCandidate,
    private val resolver: StreamResolver,
    private val headers: Map<String, String>,
) {
    operator fun invoke(): String? = runCatching {
        val req = Request.Builder().url(candidate.url).apply {
            // Each caller header replaces any earlier value of the same name.
            headers.forEach { (k, v) -> header(k, v) }
        }.build()
        resolver.client.newCall(req).execute().use { r ->
            if (r.isSuccessful) r.body.string() else null
        }
    }.getOrNull()
}
