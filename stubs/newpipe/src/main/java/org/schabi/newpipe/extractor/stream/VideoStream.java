/*
 * Stand-in for NewPipe Extractor's VideoStream, written for this project: a video file, either
 * with sound (catalogue "kind": "muxed") or video only ("kind": "video"), with codec, frame rate
 * and size.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;

public final class VideoStream extends Stream {
    private final boolean videoOnly;
    private final String codec;
    private final int fps;
    private final int width;
    private final int height;

    public VideoStream(Catalogue cat, JSONObject entry) {
        super(cat, entry);
        this.videoOnly = "video".equals(entry.getString("kind"));
        this.codec = entry.optString("codec", null);
        this.fps = entry.optInt("fps");
        this.width = entry.optInt("width");
        this.height = entry.optInt("height");
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }

    public String getCodec() {
        return codec;
    }

    public int getFps() {
        return fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
