/*
 * Stand-in for NewPipe Extractor's ItagItem, written for this project: what the site tells about
 * one stream file beyond its format; here its length in bytes (catalogue "size", -1 unknown).
 */
package org.schabi.newpipe.extractor.stream;

public final class ItagItem {
    private final long contentLength;

    public ItagItem(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }
}
