/*
 * Stand-in for NewPipe Extractor's Stream, written for this project: one media file of a video,
 * read from a catalogue stream entry ({"file", "format", "itag", "size", ...}); its content is
 * the file's URL on the media site.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {
    private final String content;
    private final MediaFormat format;
    private final int itag;
    private final ItagItem itagItem;

    protected Stream(Catalogue cat, JSONObject entry) {
        this.content = cat.url(entry.getString("file"));
        this.format = MediaFormat.valueOf(entry.getString("format"));
        this.itag = entry.optInt("itag");
        this.itagItem = new ItagItem(entry.optLong("size", -1));
    }

    /** True when the content is a link to the file (not a manifest's text). */
    public boolean isUrl() {
        return content.startsWith("http://") || content.startsWith("https://");
    }

    public String getContent() {
        return content;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public int getItag() {
        return itag;
    }

    public ItagItem getItagItem() {
        return itagItem;
    }
}
