/*
 * Orders audio streams by average bitrate, ascending, so the lowest bitrate sorts first.
 */
package com.talratia.jalriro.core.extractor

import org.schabi.newpipe.extractor.stream.AudioStream

internal class AudioBitrateOrder1 : Comparator<AudioStream> {
    override fun compare(a: AudioStream, b: AudioStream): Int = compareValues(a.averageBitrate, b.averageBitrate)
}
