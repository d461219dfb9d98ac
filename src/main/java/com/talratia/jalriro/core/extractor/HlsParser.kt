/*
 * Parses HLS playlist text into HlsPlaylist values, choosing between master and media parsing from
 * the content alone. Lines are trimmed and blanks dropped before either parser walks them once,
 * top to bottom. Tag lines update local state that the next URI line consumes. In a master
 * playlist that state is the pending STREAM-INF attributes. In a media playlist it is the
 * duration, byte range, key and sequence number. Every URI is resolved against the playlist's own
 * URL.
 */
package com.talratia.jalriro.core.extractor

import java.net.URI

/** HLS m3u8 parser: master playlists (variants + alternate audio) and media playlists
 *  (segments + encryption keys + EXT-X-MAP init segments + BYTERANGE). */
object HlsParser {

    /**
     * Leading whitespace is ignored, so a body that starts with blank lines still counts as a
     * playlist.
     */
    fun isPlaylist(body: String): Boolean = body.trimStart().startsWith("#EXTM3U")

    fun parse(body: String, baseUrl: String): HlsPlaylist {
        val lines = body.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // A single STREAM-INF anywhere makes the whole body a master playlist; otherwise it is
        // treated as a media playlist.
        val isMaster = lines.any { it.startsWith("#EXT-X-STREAM-INF") }
        return if (isMaster) parseMaster(lines, baseUrl) else parseMedia(lines, baseUrl)
    }

    private fun parseMaster(lines: List<String>, base: String): HlsPlaylist.Master {
        val variants = mutableListOf<HlsPlaylist.Variant>()
        val audios = mutableListOf<HlsPlaylist.Rendition>()
        // Holds the attributes of the last STREAM-INF until the next non-tag line, which is that
        // variant's URI, consumes them.
        var pending: Map<String, String>? = null
        for (line in lines) {
            when {
                line.startsWith("#EXT-X-STREAM-INF:") ->
                    pending = attrs(line.substringAfter(':'))
                line.startsWith("#EXT-X-MEDIA:") -> {
                    val a = attrs(line.substringAfter(':'))
                    // Audio renditions without a URI are skipped, so only separately fetchable
                    // audio tracks are kept.
                    if (a["TYPE"] == "AUDIO" && a["URI"] != null) {
                        audios += HlsPlaylist.Rendition(
                            resolve(base, a["URI"]!!), a["GROUP-ID"] ?: "", a["NAME"], a["DEFAULT"] == "YES")
                    }
                }
                // Resetting pending after use pairs each STREAM-INF with exactly one URI; stray
                // URI lines are ignored.
                !line.startsWith("#") && pending != null -> {
                    val a = pending!!
                    // "1280x720" gives width 1280 and height 720; a missing or malformed value
                    // leaves both at 0.
                    val res = a["RESOLUTION"]?.split('x')
                    variants += HlsPlaylist.Variant(
                        resolve(base, line),
                        (a["AVERAGE-BANDWIDTH"] ?: a["BANDWIDTH"])?.toLongOrNull() ?: 0,
                        res?.getOrNull(0)?.toIntOrNull() ?: 0,
                        res?.getOrNull(1)?.toIntOrNull() ?: 0,
                        a["CODECS"], a["AUDIO"])
                    pending = null
                }
            }
        }
        return HlsPlaylist.Master(variants, audios)
    }

    private fun parseMedia(lines: List<String>, base: String): HlsPlaylist.Media {
        val segments = mutableListOf<HlsPlaylist.Segment>()
        var mediaSequence = 0L
        var duration = 0.0
        var key: HlsPlaylist.Key? = null
        var initSegment: HlsPlaylist.Segment? = null
        var byteRange: LongRange? = null
        var lastRangeEnd = 0L
        // Numbers segments from the media sequence upward, e.g. sequence 40 gives 40, 41, 42 in
        // file order.
        var seq = 0L
        var endList = false
        for (line in lines) {
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> {
                    mediaSequence = line.substringAfter(':').toLongOrNull() ?: 0
                    seq = mediaSequence
                }
                line.startsWith("#EXTINF:") ->
                    duration = line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
                line.startsWith("#EXT-X-KEY:") -> {
                    val a = attrs(line.substringAfter(':'))
                    val method = a["METHOD"] ?: "NONE"
                    // The key applies to every following segment until another KEY tag replaces
                    // it; METHOD=NONE clears it.
                    key = if (method == "NONE") null else HlsPlaylist.Key(
                        method, a["URI"]?.let { resolve(base, it) }, a["IV"]?.let { hexToBytes(it) })
                }
                line.startsWith("#EXT-X-MAP:") -> {
                    val a = attrs(line.substringAfter(':'))
                    val br = a["BYTERANGE"]?.let { parseRange(it, 0) }
                    initSegment = a["URI"]?.let { HlsPlaylist.Segment(resolve(base, it), 0.0, br) }
                }
                line.startsWith("#EXT-X-BYTERANGE:") -> {
                    // A range without an explicit offset continues right after the previous one
                    byteRange = parseRange(line.substringAfter(':'), lastRangeEnd)
                }
                line.startsWith("#EXT-X-ENDLIST") -> endList = true
                !line.startsWith("#") -> {
                    segments += HlsPlaylist.Segment(resolve(base, line), duration, byteRange, key, seq++)
                    // Ranges 0..999 then "#EXT-X-BYTERANGE:500" with no offset give 1000..1499.
                    byteRange?.let { lastRangeEnd = it.last + 1 }
                    // Duration and byte range apply to one segment only, so they are cleared after
                    // each URI.
                    byteRange = null; duration = 0.0
                }
            }
        }
        return HlsPlaylist.Media(segments, endList, initSegment, mediaSequence)
    }

    private fun parseRange(v: String, defaultStart: Long): LongRange? {
        val len = v.substringBefore('@').toLongOrNull() ?: return null
        val start = if ('@' in v) v.substringAfter('@').toLongOrNull() ?: defaultStart else defaultStart
        // "1000@200" gives 200 until 1200, the inclusive range 200..1199.
        return start until (start + len)
    }

    /** Parse an HLS attribute list, honoring quoted values that may contain commas. */
    fun attrs(s: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        val re = Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""")
        // The quoted alternative keeps commas inside values such as CODECS; the surrounding quotes
        // are then stripped.
        for (m in re.findAll(s)) out[m.groupValues[1]] = m.groupValues[2].trim('"')
        return out
    }

    fun resolve(base: String, ref: String): String =
        runCatching { URI(base).resolve(ref.replace(" ", "%20")).toString() }.getOrDefault(ref)

    private fun hexToBytes(hex: String): ByteArray {
        // Short hex values are left-padded with zeros to 32 digits, giving a 16-byte IV.
        val h = hex.removePrefix("0x").removePrefix("0X").padStart(32, '0')
        return ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
