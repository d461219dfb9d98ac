/*
 * Stand-in for NewPipe Extractor's LinkHandler, written for this project: an item's canonical
 * link and the catalogue id in it.
 */
package org.schabi.newpipe.extractor.linkhandler;

public class LinkHandler {
    private final String url;
    private final String id;

    public LinkHandler(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }
}
