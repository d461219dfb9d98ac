/*
 * Stand-in for NewPipe Extractor's ListLinkHandler, written for this project: the link of a list
 * (a channel tab, a search) with its content filters, e.g. ["videos"] or ["playlists"].
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class ListLinkHandler extends LinkHandler {
    private final List<String> contentFilters;

    public ListLinkHandler(String url, String id, List<String> contentFilters) {
        super(url, id);
        this.contentFilters = List.copyOf(contentFilters);
    }

    public List<String> getContentFilters() {
        return contentFilters;
    }
}
