/*
 * Probes one candidate, logs one summary line to the shared report, and keeps labelled or sized
 * candidates even when they are unreachable.
 */
package com.talratia.jalriro.core.extractor

private class ReachableProbe(
    private val resolver: StreamResolver,
    private val candidate: StreamCandidate,
    private val headers: Map<String, String>,
    private val report: MutableList<String>,
) {
    /** A candidate with a label or height is kept even when the probe fails. */
    suspend operator fun invoke(): StreamResolver.Probed? {
        val peeked = resolver.probe(candidate, headers)
        // For example, 'file host → video/mp4 1048576B 120s', or 'unreachable' when the probe
        // returned null.
        report += "file ${resolver.host(candidate.url)} → ${
            peeked?.let { "${it.mime.ifBlank { "?" }} ${it.size}B${it.durationSec?.let { d -> " ${d.toInt()}s" } ?: ""}" }
                ?: "unreachable"
        }"
        return peeked ?: run {
            if (candidate.label != null || candidate.height > 0)
                // No length was read, so -1 is passed, and the mime type is guessed from the URL.
                StreamResolver.Probed(candidate, WebMediaFinder.mimeFor(candidate.url), -1)
            else null
        }
    }
}
