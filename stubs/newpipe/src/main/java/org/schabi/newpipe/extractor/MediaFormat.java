/*
 * Stand-in for NewPipe Extractor's MediaFormat, written for this project: the container formats
 * the catalogue's streams name ("format": "M4A" ...), with file suffix and MIME type.
 */
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("mp4", "video/mp4"),
    M4A("m4a", "audio/mp4"),
    WEBMA("webm", "audio/webm"),
    WEBMA_OPUS("webm", "audio/webm"),
    OPUS("opus", "audio/ogg");

    private final String suffix;
    private final String mimeType;

    MediaFormat(String suffix, String mimeType) {
        this.suffix = suffix;
        this.mimeType = mimeType;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getMimeType() {
        return mimeType;
    }
}
