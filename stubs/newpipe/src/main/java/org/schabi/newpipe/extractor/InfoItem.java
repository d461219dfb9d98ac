/*
 * Stand-in for NewPipe Extractor's InfoItem, written for this project: one entry of a list (a
 * video, channel, playlist or comment) with its link, name and pictures.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

public abstract class InfoItem {
    private final String url;
    private final String name;
    private final List<Image> thumbnails;

    protected InfoItem(String url, String name, List<Image> thumbnails) {
        this.url = url;
        this.name = name;
        this.thumbnails = thumbnails;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }
}
