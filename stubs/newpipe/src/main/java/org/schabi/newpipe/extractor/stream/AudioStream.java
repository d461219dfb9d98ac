/*
 * Stand-in for NewPipe Extractor's AudioStream, written for this project: an audio-only file;
 * bitrate is the catalogue's "bitrate" in bit/s, averageBitrate the same in kbit/s.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;

public final class AudioStream extends Stream {
    private final int bitrate;

    public AudioStream(Catalogue cat, JSONObject entry) {
        super(cat, entry);
        this.bitrate = entry.optInt("bitrate");
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getAverageBitrate() {
        return bitrate / 1000;
    }
}
