/*
 * Models a parsed HLS playlist as one of two cases: a master list of video variants and grouped
 * audio renditions, or a media list of segments carrying optional byte ranges, keys and an init
 * segment.
 */
package com.talratia.jalriro.core.extractor

sealed interface HlsPlaylist {
    data class Master(val variants: List<Variant>, val audios: List<Rendition>) : HlsPlaylist
    data class Media(val segments: List<Segment>, val endList: Boolean, val init: Segment?, val mediaSequence: Long) : HlsPlaylist {
        /**
         * Plain sum of segment durations, so an empty list gives 0.0 and two 6.0 segments give
         * 12.0.
         */
        val durationSec: Double get() = segments.sumOf { it.durationSec }
    }

    data class Variant(
        val url: String,
        val bandwidth: Long,
        val width: Int,
        val height: Int,
        val codecs: String?,
        val audioGroup: String?,
    )

    data class Rendition(
        val url: String,
        val groupId: String,
        val name: String?,
        val isDefault: Boolean,
    )

    data class Segment(
        val url: String,
        val durationSec: Double,
        val byteRange: LongRange? = null,
        val key: Key? = null,
        val sequence: Long = 0L,
    )

    data class Key(val method: String, val url: String?, val iv: ByteArray?)
}
