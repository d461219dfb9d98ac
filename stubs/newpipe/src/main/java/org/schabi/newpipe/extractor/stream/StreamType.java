/*
 * Stand-in for NewPipe Extractor's StreamType, written for this project: what kind of stream a
 * catalogue video is (its "type" field; VIDEO_STREAM when absent).
 */
package org.schabi.newpipe.extractor.stream;

public enum StreamType {
    VIDEO_STREAM,
    AUDIO_STREAM,
    LIVE_STREAM,
    AUDIO_LIVE_STREAM
}
