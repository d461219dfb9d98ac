/*
 * Runs the resolver's HLS loading for one candidate and always appends exactly one line to the
 * shared report, whether loading succeeds or fails, for example 'hls host → 3 qualities, 600s
 * (live)'.
 */
package com.talratia.jalriro.core.extractor

/**
 * A null pageFetch turns off the page fallback, so the direct error is kept.
 */
private class LoadedHlsFetch(
    private val resolver: StreamResolver,
    private val candidate: StreamCandidate,
    private val headers: Map<String, String>,
    private val pageFetch: (suspend (String) -> String?)?,
    private val report: MutableList<String>,
) {
    /** The loaded playlist, or null. When loading fails, the URL is fetched as a
     *  page and used if it holds a playlist; otherwise the first error stands. */
    suspend operator fun invoke(): StreamResolver.HlsResult? =
        runCatching { resolver.hlsOptions(candidate, headers) }
            .recoverCatching { direct ->
                val html = pageFetch?.invoke(candidate.url) ?: throw direct
                // Rethrowing the direct error keeps the report about the real load failure rather
                // than the page check.
                if (!HlsParser.isPlaylist(html)) throw direct
                resolver.hlsFromText(candidate, html, headers)
            }
            .onSuccess { loaded ->
                report += "hls ${resolver.host(candidate.url)} → ${loaded.options.size} qualities, " +
                    "${loaded.durationSec.toInt()}s${if (loaded.live) " (live)" else ""}"
            }
            .onFailure { e ->
                report += "hls ${resolver.host(candidate.url)} → ${e.message ?: e.javaClass.simpleName}"
            }
            .getOrNull()
}
