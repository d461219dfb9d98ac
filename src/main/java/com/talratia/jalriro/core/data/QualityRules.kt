/*
 * Works out the quality label and the clean title of a media file already on disk. The label comes
 * from the last parenthesised tag of the file name ("Song (720p).mp4"); a name without one falls
 * back to the height of the file's video stream ("1080p"), and audio files get none.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.common.MediaProbe

internal object QualityRules {
    // Takes the last parenthesised tag of up to 12 characters, optionally followed by a
    // numbered copy suffix, e.g. "Song (720p) (2)" gives q = "720p".
    private val tag = Regex("\\(([^()]{1,12})\\)(?: \\(\\d+\\))?$")

    /** (quality or null, title) of the file at [path] whose name is [name]. */
    fun detect(path: String, name: String): Pair<String?, String> {
        val base = name.substringBeforeLast('.')
        val q = tag.find(base)?.groupValues?.get(1)
        // For that example, cutting before the last "(720p)" and trimming leaves the title
        // "Song".
        val cleanTitle = if (q != null) base.substringBeforeLast("($q)").trim() else base
        return (q ?: MediaProbe.videoHeight(path)?.let { "${it}p" }) to cleanTitle
    }
}
